// Stand-in for Minecraft's Camera (net.minecraft.client): called members only; stands at the origin.
package net.minecraft.client;

import org.joml.Vector3f;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }

    // Looking along +Z with no yaw until a camera is set up.
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private float yRot;

    public Vector3f getLookVector() {
        return forwards;
    }

    public float getYRot() {
        return yRot;
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }
}
