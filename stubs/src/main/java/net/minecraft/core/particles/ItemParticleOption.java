// Stand-in for Minecraft's ItemParticleOption (net.minecraft.core.particles): named type only.
package net.minecraft.core.particles;

public class ItemParticleOption implements ParticleOptions {
}
