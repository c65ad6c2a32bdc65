// Stand-in for Minecraft's MinecraftServer: the levels it runs.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;

import java.util.List;

public class MinecraftServer {
    private final List<ServerLevel> levels;

    public MinecraftServer(List<ServerLevel> levels) {
        this.levels = levels;
    }

    /** getAllLevels() */
    public Iterable<ServerLevel> m_129785_() {
        return levels;
    }
}
