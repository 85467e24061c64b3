// Stand-in for Minecraft's EntityBlock (net.minecraft.world.level.block): marks blocks that carry a block entity.
package net.minecraft.world.level.block;

public interface EntityBlock {
}