// Stand-in for Minecraft's ServerLevel: a level the server runs.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ServerLevel extends Level {
    public ServerLevel(DimensionType dimensionType) {
        super(dimensionType);
    }

    /** setDayTime(time) */
    public void m_8615_(long time) {
        dayTime = time;
    }
}
