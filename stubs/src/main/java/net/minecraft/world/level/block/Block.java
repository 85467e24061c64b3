// Stand-in for Minecraft's Block (net.minecraft.world.level.block): called members only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);

    public BlockState defaultBlockState() {
        return defaultState;
    }

    // The game's state registry is not stood in; no id resolves to a state.
    public static BlockState stateById(int id) {
        return null;
    }
}
