package org.quatelor.stellarcreateoptimization.client.belt;

public enum BeltRenderPath {
    IRIS_FLYWHEEL,
    CREATE_BETTER_FPS,
    CATNIP;

    /** Select the shader-pack preserving path before the optimized path. */
    public static BeltRenderPath select(boolean irisFlywheelLoaded, boolean createBetterFpsFallbackAvailable) {
        // Iris with Flywheel wins even when the other fallback is available; CATNIP is the last
        // resort.
        if (irisFlywheelLoaded) {
            return IRIS_FLYWHEEL;
        }
        return createBetterFpsFallbackAvailable ? CREATE_BETTER_FPS : CATNIP;
    }
}
