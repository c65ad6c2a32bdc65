// Stand-in for Minecraft's ServerPlayer: the player as the server sees it.
package net.minecraft.server.level;

import net.minecraft.world.entity.LivingEntity;

public class ServerPlayer extends LivingEntity {
}
