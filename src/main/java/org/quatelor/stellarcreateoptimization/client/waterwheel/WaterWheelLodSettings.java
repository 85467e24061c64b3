/*
 * Immutable detail thresholds. The constructor clamps both distances into 0..128 and raises the
 * low-detail distance to at least the full-detail one.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

public record WaterWheelLodSettings(boolean enabled, int fullDetailDistance, int lowDetailDistance) {
    public static final int MIN_DISTANCE = 0;
    public static final int MAX_DISTANCE = 128;
    public static final WaterWheelLodSettings DEFAULT = new WaterWheelLodSettings(true, 16, 40);

    /**
     * The compact constructor reassigns the parameters before the fields are set. (true, 50, 20)
     * becomes full 50, low 50, and (true, -5, 200) becomes 0 and 128.
     */
    public WaterWheelLodSettings {
        fullDetailDistance = clamp(fullDetailDistance);
        lowDetailDistance = Math.max(fullDetailDistance, clamp(lowDetailDistance));
    }

    /**
     * Widened to double before multiplying, to match the selector's double distanceSquared.
     */
    public double fullDetailDistanceSquared() {
        return (double) this.fullDetailDistance * this.fullDetailDistance;
    }

    public double lowDetailDistanceSquared() {
        return (double) this.lowDetailDistance * this.lowDetailDistance;
    }

    private static int clamp(final int distance) {
        return Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, distance));
    }
}
