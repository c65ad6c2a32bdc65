// Stand-in for Iris's IdMapUniforms: registers the held-item light uniforms of both hands.
package net.irisshaders.iris.uniforms;

import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;

public final class IdMapUniforms {
    private IdMapUniforms() {}

    /**
     * Only the two light uniforms are registered here; Iris also registers heldItemId and
     * heldItemId2 from the shader pack's id map.
     */
    public static void addIdMapUniforms(UniformHolder holder) {
        holder.uniform1i(UniformUpdateFrequency.PER_FRAME, "heldBlockLightValue",
                        new HeldItemSupplier(InteractionHand.MAIN_HAND)::getLightValue)
                .uniform1i(UniformUpdateFrequency.PER_FRAME, "heldBlockLightValue2",
                        new HeldItemSupplier(InteractionHand.OFF_HAND)::getLightValue);
    }

    static class HeldItemSupplier {
        private final InteractionHand hand;

        HeldItemSupplier(InteractionHand hand) {
            this.hand = hand;
        }

        /** The held block item's light emission, else 0. */
        int getLightValue() {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91074_ == null) return 0;
            return mc.f_91074_.m_21120_(hand).m_41720_() instanceof BlockItem item
                    ? item.m_40614_().m_49966_().m_60791_() : 0;
        }
    }
}
