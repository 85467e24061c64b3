// Stand-in for Minecraft's Player (net.minecraft.world.entity.player): called members only.
package net.minecraft.world.entity.player;

public abstract class Player {
}