// Stand-in for Minecraft's BlockAndTintGetter (net.minecraft.world.level).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {

    // No light engine here: every position reads as dark.
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return 0;
    }
}
