// Stand-in for Minecraft's LocalPlayer: the player as the client sees it.
package net.minecraft.client.player;

import net.minecraft.world.entity.LivingEntity;

public class LocalPlayer extends LivingEntity {
}
