// Stand-in for Create's ICogWheel (com.simibubi.create.content.kinetics.simpleRelays): cog size queries.
package com.simibubi.create.content.kinetics.simpleRelays;

import net.minecraft.world.level.block.state.BlockState;

public interface ICogWheel {
    static boolean isLargeCog(BlockState state) {
        return state.getBlock() instanceof ICogWheel cog && cog.isLargeCog();
    }

    static boolean isSmallCog(BlockState state) {
        return state.getBlock() instanceof ICogWheel cog && cog.isSmallCog();
    }

    default boolean isLargeCog() {
        return false;
    }

    default boolean isSmallCog() {
        return !isLargeCog();
    }
}