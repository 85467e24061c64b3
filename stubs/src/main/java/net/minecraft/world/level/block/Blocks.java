// Stand-in for Minecraft's Blocks (net.minecraft.world.level.block): the blocks this project names.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block();
}
