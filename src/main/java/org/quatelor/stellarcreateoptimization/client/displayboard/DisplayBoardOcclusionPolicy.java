/*
 * Decides whether a cog inside a display board block is hidden behind the board's face from the
 * camera. The cog is modelled as a box covering the block plus an eighth-block margin on the
 * horizontal and vertical axes, and the middle quarter (0.375 to 0.625) along the normal. Each
 * corner's ray from the camera is intersected with the face plane on the camera's side, and every
 * hit must fall strictly inside the board bounds shrunk by EDGE_EPSILON.
 */
package org.quatelor.stellarcreateoptimization.client.displayboard;

import net.minecraft.core.Direction;

final class DisplayBoardOcclusionPolicy {

    private static final double COG_PLANE_MARGIN = 0.125D;
    private static final double COG_NORMAL_MIN = 0.375D;
    private static final double COG_NORMAL_MAX = 0.625D;
    private static final double EDGE_EPSILON = 1.0E-5D;

    private DisplayBoardOcclusionPolicy() {}

    /**
     * Projects the corners of the cog onto the board's shell plane facing the camera and
     * reports whether all of them land strictly inside the board bounds.
     */
    static boolean isFullyOccluded(final double cameraX, final double cameraY, final double cameraZ,
                                   final int cogX, final int cogY, final int cogZ,
                                   final Direction.Axis normalAxis,
                                   final double shellHorizontalMin,
                                   final double shellHorizontalMax,
                                   final double shellVerticalMin,
                                   final double shellVerticalMax) {
        // Switches to board-local axes: normal is the axis the board faces along, horizontal is
        // the other world axis, and Y stays vertical.
        final double cameraNormal = normalAxis == Direction.Axis.X ? cameraX : cameraZ;
        final double cameraHorizontal = normalAxis == Direction.Axis.X ? cameraZ : cameraX;
        final double cogNormal = normalAxis == Direction.Axis.X ? cogX : cogZ;
        final double cogHorizontal = normalAxis == Direction.Axis.X ? cogZ : cogX;

        // A camera inside the cog block's slab along the normal sees the cog edge-on or from
        // within, so the cog is never treated as hidden.
        if (cameraNormal >= cogNormal && cameraNormal <= cogNormal + 1.0D) {
            return false;
        }

        // Picks the block face nearer the camera, for example cogNormal 10 with the camera at 4
        // gives plane 10, while a camera at 15 gives plane 11.
        final double shellPlane = cameraNormal < cogNormal ? cogNormal : cogNormal + 1.0D;
        final double[] horizontalCorners = {
                cogHorizontal - COG_PLANE_MARGIN,
                cogHorizontal + 1.0D + COG_PLANE_MARGIN
        };
        final double[] verticalCorners = {
                cogY - COG_PLANE_MARGIN,
                cogY + 1.0D + COG_PLANE_MARGIN
        };
        final double[] normalCorners = {
                cogNormal + COG_NORMAL_MIN,
                cogNormal + COG_NORMAL_MAX
        };

        for (final double normalCorner : normalCorners) {
            final double denominator = normalCorner - cameraNormal;
            if (denominator == 0.0D) {
                return false;
            }
            // Fraction along the camera-to-corner segment where it crosses the plane, for example
            // camera 4, plane 10, corner 10.375 gives 6 / 6.375, about 0.941.
            final double interpolation = (shellPlane - cameraNormal) / denominator;
            // Written with negations so a NaN result is also rejected; the hit must lie strictly
            // between the camera and the corner.
            if (!(interpolation > 0.0D) || !(interpolation < 1.0D)) {
                return false;
            }

            for (final double horizontalCorner : horizontalCorners) {
                for (final double verticalCorner : verticalCorners) {
                    final double targetHorizontal = cameraHorizontal
                            + interpolation * (horizontalCorner - cameraHorizontal);
                    final double targetY = cameraY
                            + interpolation * (verticalCorner - cameraY);
                    // Hits on or within EDGE_EPSILON of a board edge count as visible, so a ray
                    // grazing the rim keeps the cog drawn.
                    if (targetHorizontal <= shellHorizontalMin + EDGE_EPSILON
                            || targetHorizontal >= shellHorizontalMax - EDGE_EPSILON
                            || targetY <= shellVerticalMin + EDGE_EPSILON
                            || targetY >= shellVerticalMax - EDGE_EPSILON) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
