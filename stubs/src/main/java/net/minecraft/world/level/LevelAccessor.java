// Stand-in for Minecraft's LevelAccessor (net.minecraft.world.level): what events hand out as their level.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockAndTintGetter {
    boolean isClientSide();

    long getGameTime();
}