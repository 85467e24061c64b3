// Stand-in for Catnip's AngleHelper (net.createmod.catnip.math): called members only; angles computed for real.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public final class AngleHelper {
    private AngleHelper() {
    }

    // South is 0 degrees, and the angle grows clockwise seen from above.
    public static float horizontalAngle(Direction facing) {
        if (facing.getAxis().isVertical()) {
            return 0.0F;
        }
        float angle = facing.getStepX() == 0 ? (facing.getStepZ() > 0 ? 0.0F : 180.0F) : (facing.getStepX() > 0 ? 90.0F : 270.0F);
        return angle;
    }

    public static float rad(double angle) {
        return angle == 0.0D ? 0.0F : (float) (angle / 180.0D * Math.PI);
    }
}
