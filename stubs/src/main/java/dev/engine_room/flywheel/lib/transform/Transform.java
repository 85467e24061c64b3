// Stand-in for Flywheel's Transform (dev.engine_room.flywheel.lib.transform): called members only; poses multiplied for real.
package dev.engine_room.flywheel.lib.transform;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix3fc;
import org.joml.Matrix4fc;

public interface Transform<Self extends Transform<Self>> extends Affine<Self> {
    Self mulPose(Matrix4fc pose);

    Self mulNormal(Matrix3fc normal);

    default Self transform(PoseStack.Pose pose) {
        return mulPose(pose.pose()).mulNormal(pose.normal());
    }

    default Self transform(PoseStack stack) {
        return transform(stack.last());
    }
}
