package com.pribezo.mixin.iris;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.pribezo.glsl.TdGlslPrelude;
import com.pribezo.glsl.TdShaderPatcher;

import net.irisshaders.iris.shaderpack.preprocessor.JcppProcessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Runs each preprocessed shader source through the td_* prelude injector
 * and then through the shader patcher.
 */
@Mixin(value = JcppProcessor.class, remap = false)
public abstract class MixinJcppProcessor {

    @ModifyReturnValue(method = "glslPreprocessSource", at = @At("RETURN"))
    private static String pribezo$injectTdPrelude(String source) {
        // The prelude is injected first, so the patcher always receives source that already
        // contains the td_* prelude.
        String withPrelude = TdGlslPrelude.inject(source);
        return TdShaderPatcher.patch(withPrelude);
    }
}
