package org.quatelor.stellarcreateoptimization.client.millstone;

/**
 * Pure distance-based level-of-detail policy for millstones drawn by the block-entity renderer.
 *
 * <p>Distances are given unsquared and compared against a squared camera distance. The returned
 * percentage is the share of millstones still drawn in that band; each one is picked
 * deterministically from its position key, so the same millstones stay visible frame to frame.</p>
 */
public final class MillstoneLodPolicy {
    private MillstoneLodPolicy() {
    }

    /**
     * Bands are checked from the farthest inward. There is no cull band: beyond the far distance
     * farPercent still applies.
     */
    public static int retentionPercent(double distanceSquared, int midDistance, int farDistance,
            int midPercent, int farPercent) {
        if (distanceSquared >= squared(farDistance)) {
            return farPercent;
        }
        if (distanceSquared >= squared(midDistance)) {
            return midPercent;
        }
        return 100;
    }

    /**
     * Deterministic: the same key and percent always give the same answer, and raising percent
     * only adds millstones.
     */
    public static boolean keep(long key, int percent) {
        if (percent <= 0) {
            return false;
        }
        if (percent >= 100) {
            return true;
        }
        // Unsigned, so a negative mixed value still lands in 0..99.
        return Long.remainderUnsigned(mix64(key), 100L) < percent;
    }

    private static double squared(int distance) {
        // Widened first so large distances do not overflow an int.
        return (double) distance * distance;
    }

    private static long mix64(long value) {
        value ^= value >>> 33;
        value *= 0xFF51AFD7ED558CCDL;
        value ^= value >>> 33;
        value *= 0xC4CEB9FE1A85EC53L;
        return value ^ (value >>> 33);
    }
}
