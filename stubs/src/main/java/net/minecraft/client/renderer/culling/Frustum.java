// Stand-in for Minecraft's Frustum (net.minecraft.client.renderer.culling): called members only; sees everything.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB bounds) {
        return true;
    }

    private final org.joml.FrustumIntersection intersection = new org.joml.FrustumIntersection();
    private double camX;
    private double camY;
    private double camZ;
}
