// Stand-in for Minecraft's CommandSourceStack: who runs a command, with which permission, and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel,
                              Consumer<Component> output) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** hasPermission(level) */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer() */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** sendSuccess(message, broadcastToOps): a single player has no other operator to tell. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }

    /** getPlayerOrException() */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }
}
