/*
 * Picks a water wheel's detail level from the settings, three render-state flags and a squared
 * distance. When the feature is disabled, no shader pack is in use or the Flywheel backend is on,
 * it always keeps FULL.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

public final class WaterWheelLodSelector {
    private WaterWheelLodSelector() {
    }

    public static Lod select(
            final WaterWheelLodSettings settings,
            final boolean shaderPackInUse,
            final boolean flywheelBackendOn,
            final boolean shadowPass,
            final double distanceSquared
    ) {
        if (!settings.enabled() || !shaderPackInUse || flywheelBackendOn) {
            return Lod.FULL;
        }

        // Once the FULL cases above are ruled out, a shadow pass gets LOW at any distance.
        if (shadowPass) {
            return Lod.LOW;
        }

        // Both sides of each comparison are squared. With the default thresholds 16 and 40, a
        // distanceSquared of 400 (distance 20) is above 256 but not above 1600, so the result is
        // MEDIUM.
        if (distanceSquared <= settings.fullDetailDistanceSquared()) {
            return Lod.FULL;
        }

        if (distanceSquared <= settings.lowDetailDistanceSquared()) {
            return Lod.MEDIUM;
        }

        return Lod.LOW;
    }

    public enum Lod {
        FULL,
        MEDIUM,
        LOW
    }
}
