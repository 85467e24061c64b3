// Stand-in for Flywheel's TransformedInstance (dev.engine_room.flywheel.lib.instance): called members only; the pose is computed for real with JOML.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.lib.transform.Affine;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class TransformedInstance extends ColoredLitOverlayInstance implements Affine<TransformedInstance> {
    public final Matrix4f pose = new Matrix4f();

    public TransformedInstance setIdentityTransform() {
        pose.identity();
        return this;
    }

    @Override
    public TransformedInstance translate(float x, float y, float z) {
        pose.translate(x, y, z);
        return this;
    }

    @Override
    public TransformedInstance rotate(Quaternionfc quaternion) {
        pose.rotate(quaternion);
        return this;
    }

    @Override
    public TransformedInstance scale(float x, float y, float z) {
        pose.scale(x, y, z);
        return this;
    }

    public TransformedInstance rotateYCentered(float radians) {
        pose.translate(0.5F, 0.5F, 0.5F).rotateY(radians).translate(-0.5F, -0.5F, -0.5F);
        return this;
    }
}
