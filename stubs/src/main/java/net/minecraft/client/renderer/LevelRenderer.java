// Stand-in for Minecraft's LevelRenderer (net.minecraft.client.renderer): called members only; full brightness.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return 0xF000F0;
    }

    // Marks a render section for rebuild in the game; nothing is rebuilt here.
    private void setSectionDirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread) {
    }

    // Plays a level event's sound and particles in the game; nothing here.
    public void levelEvent(int type, BlockPos pos, int data) {
    }
}
