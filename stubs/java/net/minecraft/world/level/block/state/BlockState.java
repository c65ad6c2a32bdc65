// Stand-in for Minecraft's BlockState: a block's state with its light emission (0..15).
package net.minecraft.world.level.block.state;

public class BlockState {
    private final int lightEmission;

    public BlockState(int lightEmission) {
        this.lightEmission = lightEmission;
    }

    /** getLightEmission() */
    public int m_60791_() {
        return lightEmission;
    }
}
