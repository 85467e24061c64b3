/*
 * Reports whether the kinetic VBO path may run: sodium and iris must both be loaded and irisflw
 * must not be.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import net.neoforged.fml.ModList;

public final class KineticVboCompatibility {
    private KineticVboCompatibility() {
    }

    public static boolean isAvailable() {
        ModList mods = ModList.get();
        return !mods.isLoaded("irisflw") && mods.isLoaded("sodium") && mods.isLoaded("iris");
    }
}
