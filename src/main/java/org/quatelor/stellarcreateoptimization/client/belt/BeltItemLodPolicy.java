package org.quatelor.stellarcreateoptimization.client.belt;

/**
 * Pure distance-based level-of-detail policy for Create belt items.
 *
 * <p>Distance thresholds are given unsquared and compared against a squared camera distance.
 * The returned percentage is the fraction of items that remain visible at that distance;
 * items are selected deterministically from a stable key. No state is stored.</p>
 */
public final class BeltItemLodPolicy {
    private BeltItemLodPolicy() {
    }

    /**
     * Bands are checked from the farthest inward, so mid <= farLod <= far is needed for every band
     * to be reachable. With mid 16, farLod 32, far 48 and distanceSquared 900 (30 blocks), 900 is
     * below 1024 and at least 256, so the result is midPercent.
     */
    public static int retentionPercent(double distanceSquared, int midDistance, int farLodDistance, int farDistance, int midPercent, int farPercent) {
        if (distanceSquared >= squared(farDistance)) {
            return 0;
        }
        if (distanceSquared >= squared(farLodDistance)) {
            return farPercent;
        }
        if (distanceSquared >= squared(midDistance)) {
            return midPercent;
        }
        return 100;
    }

    /**
     * Deterministic: the same key and percent always give the same answer. A bucket from 0 to 99
     * is kept when it is below percent, so raising percent only adds items.
     */
    public static boolean keep(long stableKey, int percent) {
        if (percent <= 0) {
            return false;
        }
        if (percent >= 100) {
            return true;
        }
        // An unsigned remainder keeps the bucket at 0..99 even when the mixed value is negative.
        return Long.remainderUnsigned(mix64(stableKey), 100L) < percent;
    }

    public static boolean useFarStaticModel(double distanceSquared, boolean enabled, int farStaticModelDistance) {
        return enabled && distanceSquared >= squared(farStaticModelDistance);
    }

    /**
     * Each field is widened unsigned, so negative ints do not sign-extend, then spread by a
     * multiply and XOR-ed in. Collisions only change which items are kept.
     */
    public static long itemKey(long controllerPos, int insertionSegment, int angle, int itemIdentity) {
        long key = controllerPos;
        key ^= Integer.toUnsignedLong(insertionSegment) * 0x9E3779B97F4A7C15L;
        key ^= Integer.toUnsignedLong(angle) * 0xC2B2AE3D27D4EB4FL;
        key ^= Integer.toUnsignedLong(itemIdentity) * 0x165667B19E3779B9L;
        return key;
    }

    private static double squared(int distance) {
        // Widening before multiplying avoids int overflow: 50000 * 50000 would overflow an int.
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
