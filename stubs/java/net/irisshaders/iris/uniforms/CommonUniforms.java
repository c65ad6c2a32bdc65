// Stand-in for Iris's CommonUniforms: registers Iris's own darknessFactor uniform.
package net.irisshaders.iris.uniforms;

import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;

public final class CommonUniforms {
    private CommonUniforms() {}

    public static void addCommonUniforms(UniformHolder holder) {
        holder.uniform1f(UniformUpdateFrequency.PER_FRAME, "darknessFactor", CommonUniforms::getDarknessFactor);
    }

    /** Iris's own value: 1 while the player has the Darkness effect, else 0. */
    private static float getDarknessFactor() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return 0f;
        return mc.f_91074_.m_21124_(MobEffects.DARKNESS) != null ? 1f : 0f;
    }
}
