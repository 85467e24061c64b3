// Stand-in for Catnip's AngleHelper (net.createmod.catnip.math): called members only; angles computed for real.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public final class AngleHelper {
    private AngleHelper() {
    }

    // South is 0 degrees, then east 90, north 180 and west 270.
    public static float horizontalAngle(Direction facing) {
        if (facing.getAxis().isVertical()) {
            return 0.0F;
        }
        return facing.getStepX() == 0 ? (facing.getStepZ() > 0 ? 0.0F : 180.0F) : (facing.getStepX() > 0 ? 90.0F : 270.0F);
    }

    public static float rad(double angle) {
        return angle == 0.0D ? 0.0F : (float) (angle / 180.0D * Math.PI);
    }
}
