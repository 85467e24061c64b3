/*
 * Computes squared Euclidean distances from a camera position to a point, or to the nearest point
 * of a 3D segment. The segment case projects the camera onto the segment and then reuses the point
 * case.
 */
package org.quatelor.stellarcreateoptimization.client;

public final class CameraDistance {

    private CameraDistance() {
    }

    public static double squaredToSegment(
            double cameraX,
            double cameraY,
            double cameraZ,
            double startX,
            double startY,
            double startZ,
            double endX,
            double endY,
            double endZ) {
        double segmentX = endX - startX;
        double segmentY = endY - startY;
        double segmentZ = endZ - startZ;
        double segmentLengthSquared =
                segmentX * segmentX + segmentY * segmentY + segmentZ * segmentZ;
        // A zero-length segment would divide by zero in the projection below, so the distance to
        // its start point is returned instead.
        if (segmentLengthSquared == 0.0) {
            return squaredToPoint(cameraX, cameraY, cameraZ, startX, startY, startZ);
        }

        // The factor is the camera's projection onto the segment, as a fraction of the segment's
        // length.
        double factor = ((cameraX - startX) * segmentX
                + (cameraY - startY) * segmentY
                + (cameraZ - startZ) * segmentZ) / segmentLengthSquared;
        // Clamping to [0, 1] picks the nearer endpoint when the projection falls outside the
        // segment. For example, start (0,0,0), end (2,0,0) and camera (3,1,0) give a factor of
        // 1.5. That is clamped to 1, so the closest point is (2,0,0) and the result is 1 + 1 = 2.
        factor = Math.max(0.0, Math.min(1.0, factor));
        return squaredToPoint(
                cameraX, cameraY, cameraZ,
                startX + segmentX * factor,
                startY + segmentY * factor,
                startZ + segmentZ * factor);
    }

    public static double squaredToPoint(
            double cameraX, double cameraY, double cameraZ,
            double pointX, double pointY, double pointZ) {
        double xDistance = pointX - cameraX;
        double yDistance = pointY - cameraY;
        double zDistance = pointZ - cameraZ;
        return xDistance * xDistance + yDistance * yDistance + zDistance * zDistance;
    }
}
