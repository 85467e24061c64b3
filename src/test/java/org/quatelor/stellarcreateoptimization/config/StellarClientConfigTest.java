/*
 * Checks how the client config publishes values when a load event arrives. With lossy rendering
 * off, exact values are published whatever the stored choices are; with it on, the stored choices
 * apply. The fan's mid distance is raised to its near distance, and load events for another spec
 * leave the client values as they were. After each test the defaults are restored and loaded
 * again.
 */
package org.quatelor.stellarcreateoptimization.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StellarClientConfigTest {
    @AfterEach
    void reset() {
        StellarClientConfig.SPEC.resetToDefaults();
        // Published values only change on a load event, so resetting the spec alone would not undo
        // a test.
        load(StellarClientConfig.SPEC);
    }

    @Test
    void exactModePublishesExactValuesAndLossyModeTheStoredChoices() {
        set("millstone.mainLodEnabled", true);
        set("chainConveyorRender.maxRenderDistance", 100);
        set("blazeBurner.renderShaderShadows", false);

        set("lossyRendering", false);
        load(StellarClientConfig.SPEC);
        assertFalse(StellarClientConfig.millstone().mainLodEnabled());
        // In exact mode the published distance is Integer.MAX_VALUE instead of the stored 100.
        assertEquals(Integer.MAX_VALUE, StellarClientConfig.chainConveyorRender().maxRenderDistance());
        assertTrue(StellarClientConfig.blazeBurner().renderShaderShadows());

        set("lossyRendering", true);
        load(StellarClientConfig.SPEC);
        assertTrue(StellarClientConfig.millstone().mainLodEnabled());
        assertEquals(100, StellarClientConfig.chainConveyorRender().maxRenderDistance());
        assertFalse(StellarClientConfig.blazeBurner().renderShaderShadows());
    }

    @Test
    void fanMidDistanceIsRaisedToNearDistance() {
        set("fanParticles.nearDistance", 40);
        set("fanParticles.midDistance", 32);
        // The mid distance of 32 is below the near distance of 40.
        load(StellarClientConfig.SPEC);

        assertEquals(40, StellarClientConfig.fanParticles().nearDistance());
        assertEquals(40, StellarClientConfig.fanParticles().midDistance());
    }

    @Test
    void anotherSpecsLoadingLeavesTheClientValuesAlone() {
        set("lossyRendering", true);
        // The event carries the server spec, so the client handler does not republish and lossy
        // rendering stays off.
        load(StellarServerConfig.SPEC);

        assertFalse(StellarClientConfig.lossyRenderingEnabled());
    }

    private static void set(String path, Object value) {
        StellarClientConfig.SPEC.getValues().get(path).set(value);
    }

    private static void load(IConfigSpec spec) {
        // Each load wraps the given spec in a new CLIENT ModConfig, so only the spec tells the two
        // configs apart.
        StellarClientConfig.onConfigLoaded(new ModConfigEvent.Loading(
                new ModConfig(ModConfig.Type.CLIENT, spec, "stellarcreateoptimization")));
    }
}
