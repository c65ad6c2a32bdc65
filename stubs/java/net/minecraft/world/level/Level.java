// Stand-in for Minecraft's Level: a dimension with its day time.
package net.minecraft.world.level;

import net.minecraft.world.level.dimension.DimensionType;

public class Level {
    private static final float[] MOON_BRIGHTNESS_PER_PHASE = {1.0f, 0.75f, 0.5f, 0.25f, 0.0f, 0.25f, 0.5f, 0.75f};

    private final DimensionType dimensionType;
    protected long dayTime;

    public Level(DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    /** dimensionType() */
    public DimensionType m_6042_() {
        return dimensionType;
    }

    /** getDayTime() */
    public long m_46468_() {
        return dayTime;
    }

    /** getMoonBrightness(): the moon phase advances one step a day over eight days. */
    public float m_46940_() {
        return MOON_BRIGHTNESS_PER_PHASE[(int) Math.floorMod(dayTime / 24000L, 8L)];
    }
}
