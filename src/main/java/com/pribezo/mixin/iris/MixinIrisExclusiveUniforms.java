/*
 * Hooks the end of Iris's exclusive-uniform registration so that nine extra uniforms (one boolean,
 * eight floats) are added to the same holder once Iris's own are in place.
 */
package com.pribezo.mixin.iris;

import com.pribezo.compat.TdState;

import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.uniforms.IrisExclusiveUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Add td_* uniforms to Iris's UniformHolder, exposing the compat state
 * to shaders as per-frame scalar uniforms.
 */
@Mixin(value = IrisExclusiveUniforms.class, remap = false)
public abstract class MixinIrisExclusiveUniforms {

    /**
     * Injecting at RETURN places these registrations after every uniform Iris adds in this method.
     */
    @Inject(method = "addIrisExclusiveUniforms", at = @At("RETURN"))
    private static void pribezo$addTdUniforms(UniformHolder holder, CallbackInfo ci) {
        // Method references are passed rather than values, so each TdState getter is read again
        // every frame; some shader names differ from their getters, e.g. td_heldCeil reads
        // heldCeiling and td_caveDim reads caveMul.
        holder
            .uniform1b(UniformUpdateFrequency.PER_FRAME, "td_enabled",     TdState::isActive)
            .uniform1f(UniformUpdateFrequency.PER_FRAME, "td_skyFactor",   TdState::skyFactor)
            .uniform1f(UniformUpdateFrequency.PER_FRAME, "td_ambient",     TdState::ambient)
            .uniform1f(UniformUpdateFrequency.PER_FRAME, "td_gamma",       TdState::gamma)
            .uniform1f(UniformUpdateFrequency.PER_FRAME, "td_heldFloor",   TdState::heldFloor)
            .uniform1f(UniformUpdateFrequency.PER_FRAME, "td_heldCeil",    TdState::heldCeiling)
            .uniform1f(UniformUpdateFrequency.PER_FRAME, "td_heldGamma",   TdState::heldGamma)
            .uniform1f(UniformUpdateFrequency.PER_FRAME, "td_caveDim",     TdState::caveMul)
            .uniform1f(UniformUpdateFrequency.PER_FRAME, "td_nightVision", TdState::nightVisionStrength);
    }
}
