// Stand-in for Minecraft's ClientLevel: the client's copy of the level the player is in.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public ClientLevel(DimensionType dimensionType) {
        super(dimensionType);
    }

    /** The server's time update reaching the client. */
    public void setDayTime(long time) {
        dayTime = time;
    }
}
