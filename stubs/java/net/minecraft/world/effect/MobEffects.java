// Stand-in for Minecraft's MobEffects: the effects the mod and the Iris stand-in read.
package net.minecraft.world.effect;

public final class MobEffects {
    /** NIGHT_VISION */
    public static final MobEffect f_19611_ = new MobEffect();
    /** Read by the Iris stand-in only, so it keeps a plain name. */
    public static final MobEffect DARKNESS = new MobEffect();

    private MobEffects() {}
}
