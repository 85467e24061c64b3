/*
 * Computes squared distances from a camera position to a point or a line segment. The segment case
 * projects the camera onto the segment and reuses the point case.
 */
package org.quatelor.stellarcreateoptimization.client.util;

public final class CameraDistance {

    private CameraDistance() {
    }

    public static double squaredToSegment(double camX, double camY, double camZ,
            double startX, double startY, double startZ,
            double endX, double endY, double endZ) {
        double deltaX = endX - startX;
        double deltaY = endY - startY;
        double deltaZ = endZ - startZ;
        double lengthSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
        // A zero-length segment would divide by zero below, so it is measured as its start point.
        if (lengthSquared == 0.0D)
            return squaredToPoint(camX, camY, camZ, startX, startY, startZ);

        double amount = ((camX - startX) * deltaX + (camY - startY) * deltaY + (camZ - startZ) * deltaZ)
                / lengthSquared;
        // Clamping keeps the nearest point on the segment. For example, start (0,0,0), end
        // (10,0,0) and camera (15,3,0) give amount 1.5, clamped to 1, so the result is 5*5 + 3*3 =
        // 34.
        amount = Math.max(0.0D, Math.min(1.0D, amount));
        return squaredToPoint(camX, camY, camZ,
                startX + deltaX * amount, startY + deltaY * amount, startZ + deltaZ * amount);
    }

    public static double squaredToPoint(double camX, double camY, double camZ,
            double pointX, double pointY, double pointZ) {
        double deltaX = pointX - camX;
        double deltaY = pointY - camY;
        double deltaZ = pointZ - camZ;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
    }
}
