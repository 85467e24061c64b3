// Stand-in for Flywheel's PoseTransformStack (dev.engine_room.flywheel.lib.transform): applies transforms to a PoseStack for real.
package dev.engine_room.flywheel.lib.transform;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

public final class PoseTransformStack implements TransformStack<PoseTransformStack> {
    private final PoseStack stack;

    public PoseTransformStack(PoseStack stack) {
        this.stack = stack;
    }

    @Override
    public PoseTransformStack translate(float x, float y, float z) {
        stack.translate(x, y, z);
        return this;
    }

    @Override
    public PoseTransformStack rotate(Quaternionf quaternion) {
        stack.mulPose(quaternion);
        return this;
    }
}
