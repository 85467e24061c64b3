package org.quatelor.stellarcreateoptimization.client.waterwheel;

import net.neoforged.fml.ModList;

public final class WaterWheelVboCompatibility {
    private WaterWheelVboCompatibility() {
    }

    public static boolean isAvailable() {
        // The mod list is read on every call; the result is not cached.
        ModList mods = ModList.get();
        // Requires Sodium and Iris; disabled when Iris Flywheel is loaded.
        return !mods.isLoaded("irisflw") && mods.isLoaded("sodium") && mods.isLoaded("iris");
    }
}
