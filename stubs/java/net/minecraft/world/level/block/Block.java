// Stand-in for Minecraft's Block: a block whose default state gives off light.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    public Block(int lightEmission) {
        this.defaultState = new BlockState(lightEmission);
    }

    /** defaultBlockState() */
    public BlockState m_49966_() {
        return defaultState;
    }
}
