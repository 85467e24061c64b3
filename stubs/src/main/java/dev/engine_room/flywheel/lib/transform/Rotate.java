// Stand-in for Flywheel's Rotate (dev.engine_room.flywheel.lib.transform): called members only; rotations computed for real.
package dev.engine_room.flywheel.lib.transform;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;

public interface Rotate<Self extends Rotate<Self>> {
    Self rotate(Quaternionfc quaternion);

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
    default Self rotateToFace(Direction facing) {
        return switch (facing) {
            case DOWN -> rotateXDegrees(-90);
            case UP -> rotateXDegrees(90);
            case NORTH -> self();
            case SOUTH -> rotateYDegrees(180);
            case WEST -> rotateYDegrees(90);
            case EAST -> rotateYDegrees(270);
        };
    }

    @SuppressWarnings("unchecked")
    default Self self() {
        return (Self) this;
    }
}
