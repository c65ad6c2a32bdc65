// Stand-in for Minecraft's LivingEntity: two hands and the status effects on it.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class LivingEntity {
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();

    /** getMainHandItem() */
    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    /** getOffhandItem() */
    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }

    /** getItemInHand(hand) */
    public ItemStack m_21120_(InteractionHand hand) {
        return hands.getOrDefault(hand, ItemStack.EMPTY);
    }

    /** getEffect(effect), or null */
    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        hands.put(hand, stack);
    }

    public void addEffect(MobEffectInstance effect) {
        // Replaces any effect of the same kind; Minecraft's addEffect can merge with it and
        // returns whether it applied.
        effects.put(effect.getEffect(), effect);
    }
}
