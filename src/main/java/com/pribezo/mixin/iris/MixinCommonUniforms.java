package com.pribezo.mixin.iris;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.pribezo.compat.TdState;
import com.pribezo.glsl.TdShaderPatcher;

import net.irisshaders.iris.uniforms.CommonUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Raises Iris's {@code getDarknessFactor} to at least the compat darkness factor,
 * unless the shader patcher's Rail B is active.
 */
@Mixin(value = CommonUniforms.class, remap = false)
public abstract class MixinCommonUniforms {

    @ModifyReturnValue(method = "getDarknessFactor", at = @At("RETURN"))
    private static float pribezo$applyTdDarkness(float original) {
        // While Rail B is active, Iris's value passes through unchanged and the compat factor is
        // not applied here.
        if (TdShaderPatcher.isRailBActive()) return original;
        float td = TdState.darknessFactor();
        // The compat factor can only raise darkness. For example, Iris 0.3 with td 0.6 gives 0.6,
        // and Iris 0.8 with td 0.6 stays 0.8.
        return Math.max(original, td);
    }
}
