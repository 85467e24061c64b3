// Stand-in for Flywheel's TransformedInstance (dev.engine_room.flywheel.lib.instance): called members only; the pose is computed for real with JOML.
package dev.engine_room.flywheel.lib.instance;

import net.minecraft.core.Vec3i;

import org.joml.Matrix4f;

public class TransformedInstance implements FlatLit {
    public final Matrix4f pose = new Matrix4f();
    public int light;
    public int overlay;
    public int color = 0xFFFFFFFF;

    public TransformedInstance setIdentityTransform() {
        pose.identity();
        return this;
    }

    public TransformedInstance translate(float x, float y, float z) {
        pose.translate(x, y, z);
        return this;
    }

    public TransformedInstance translate(Vec3i vec) {
        return translate(vec.getX(), vec.getY(), vec.getZ());
    }

    public TransformedInstance center() {
        return translate(0.5F, 0.5F, 0.5F);
    }

    public TransformedInstance scale(float factor) {
        pose.scale(factor);
        return this;
    }

    public TransformedInstance rotateXDegrees(float degrees) {
        pose.rotateX((float) Math.toRadians(degrees));
        return this;
    }

    public TransformedInstance rotateYDegrees(float degrees) {
        pose.rotateY((float) Math.toRadians(degrees));
        return this;
    }

    public TransformedInstance rotateYCentered(float radians) {
        pose.translate(0.5F, 0.5F, 0.5F).rotateY(radians).translate(-0.5F, -0.5F, -0.5F);
        return this;
    }

    public TransformedInstance overlay(int overlay) {
        this.overlay = overlay;
        return this;
    }

    public TransformedInstance color(int red, int green, int blue) {
        color = 0xFF000000 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return this;
    }

    @Override
    public TransformedInstance light(int packedLight) {
        light = packedLight;
        return this;
    }
}
