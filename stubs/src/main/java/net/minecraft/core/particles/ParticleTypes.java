// Stand-in for Minecraft's ParticleTypes (net.minecraft.core.particles): called members only; distinct instances.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType FLAME = new SimpleParticleType();
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType();
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType();

    private ParticleTypes() {
    }
}
