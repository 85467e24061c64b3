// Stand-in for Minecraft's SpriteSet (net.minecraft.client.particle): a particle's sprites; none here.
package net.minecraft.client.particle;

public interface SpriteSet {
}
