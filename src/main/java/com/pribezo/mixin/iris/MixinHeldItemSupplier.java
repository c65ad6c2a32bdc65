package com.pribezo.mixin.iris;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.pribezo.compat.HeldLightTable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Augments Iris's held-item light value with the emission from
 * {@link HeldLightTable}. Iris's value is kept when it is already at the
 * maximum (15) or higher than the table's value; any failure falls back to
 * Iris's value.
 */
@Mixin(targets = "net.irisshaders.iris.uniforms.IdMapUniforms$HeldItemSupplier", remap = false)
public abstract class MixinHeldItemSupplier {

    @Shadow @Final private InteractionHand hand;

    @ModifyReturnValue(method = "getLightValue", at = @At("RETURN"))
    private int pribezo$applyForgeLightEmission(int original) {
        // 15 is the maximum, so no table value can raise it and the lookup is skipped.
        if (original >= 15) return original;
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return original;
            LocalPlayer player = mc.f_91074_;
            // Without a client or a local player there is no held stack to read.
            if (player == null) return original;
            ItemStack stack = player.m_21120_(hand);
            if (stack.m_41619_()) return original;
            int forge = HeldLightTable.emissionFor(stack);
            // The larger value wins. For example, table 12 over Iris 7 gives 12.
            return forge > original ? forge : original;
        } catch (Throwable ignored) {
            return original;
        }
    }
}
