// Stand-in for Minecraft's ServerData: the entry of the remote server the client joined.
package net.minecraft.client.multiplayer;

public class ServerData {
}
