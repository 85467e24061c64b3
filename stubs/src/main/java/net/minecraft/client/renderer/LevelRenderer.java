// Stand-in for Minecraft's LevelRenderer (net.minecraft.client.renderer): called members only; full brightness.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return 0xF000F0;
    }
}
