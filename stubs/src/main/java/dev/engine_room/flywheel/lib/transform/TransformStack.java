// Stand-in for Flywheel's TransformStack (dev.engine_room.flywheel.lib.transform): called members only; transforms computed for real.
package dev.engine_room.flywheel.lib.transform;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public interface TransformStack<Self extends TransformStack<Self>> {
    static PoseTransformStack of(PoseStack stack) {
        return new PoseTransformStack(stack);
    }

    Self translate(float x, float y, float z);

    Self rotate(Quaternionf quaternion);

    default Self translate(Vec3 vec) {
        return translate((float) vec.x, (float) vec.y, (float) vec.z);
    }

    default Self center() {
        return translate(0.5F, 0.5F, 0.5F);
    }

    default Self translateBack(Vec3 vec) {
        return translate((float) -vec.x, (float) -vec.y, (float) -vec.z);
    }

    default Self uncenter() {
        return translate(-0.5F, -0.5F, -0.5F);
    }

    default Self rotateXDegrees(float degrees) {
        return rotate(new Quaternionf().rotationX((float) Math.toRadians(degrees)));
    }

    default Self rotateYDegrees(float degrees) {
        return rotate(new Quaternionf().rotationY((float) Math.toRadians(degrees)));
    }

    default Self rotateZDegrees(float degrees) {
        return rotate(new Quaternionf().rotationZ((float) Math.toRadians(degrees)));
    }

    // Turns the north-facing model to face the given direction.
    default Self rotateToFace(net.minecraft.core.Direction facing) {
        return switch (facing) {
            case SOUTH -> rotateYDegrees(180);
            case WEST -> rotateYDegrees(90);
            case NORTH -> rotateYDegrees(0);
            case EAST -> rotateYDegrees(270);
            case UP -> rotateXDegrees(90);
            case DOWN -> rotateXDegrees(-90);
        };
    }
}
