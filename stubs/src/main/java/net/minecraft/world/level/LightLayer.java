// Stand-in for Minecraft's LightLayer (net.minecraft.world.level).
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
