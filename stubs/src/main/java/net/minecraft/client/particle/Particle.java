// Stand-in for Minecraft's Particle (net.minecraft.client.particle): called members only; a particle with a position that does nothing.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x;
    protected double y;
    protected double z;
    protected boolean hasPhysics = true;
    protected boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() {
    }

    public void move(double x, double y, double z) {
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    /**
     * Always 0 here, while the game reads the level's light at the particle's position.
     */
    protected int getLightColor(float partialTick) {
        return 0;
    }
}
