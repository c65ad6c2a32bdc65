// Stand-in for Minecraft's MobEffectInstance: an effect on an entity with the ticks it has left.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private final int duration;

    public MobEffectInstance(MobEffect effect, int duration) {
        this.effect = effect;
        this.duration = duration;
    }

    public MobEffect getEffect() {
        return effect;
    }

    /** getDuration() in ticks */
    public int m_19557_() {
        return duration;
    }
}
