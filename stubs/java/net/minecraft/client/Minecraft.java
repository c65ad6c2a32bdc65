// Stand-in for Minecraft's client: its level, local player and options, and the server it plays on.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    private static Minecraft instance;

    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** options */
    public final Options f_91066_ = new Options();
    public MinecraftServer integratedServer;
    public ServerData currentServer;
    public float partialTick;

    public Minecraft() {
        instance = this;
    }

    /** getInstance() */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** hasSingleplayerServer() */
    public boolean m_91091_() {
        return integratedServer != null;
    }

    /** getCurrentServer(): the remote server entry, or null */
    public ServerData m_91089_() {
        return currentServer;
    }

    /** getPartialTick(): how far the frame is between two ticks, 0..1 */
    public float m_91296_() {
        return partialTick;
    }
}
