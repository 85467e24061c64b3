/*
 * Checks when frogport shadows draw only the body or leave out the dynamic renderer, and the sizes
 * in the terrain vertex layout. The useBodyOnly calls pass a mode, a shadow-pass flag, a squared
 * distance and a distance threshold in blocks.
 */
package org.quatelor.stellarcreateoptimization.client.frogport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig.FrogportShadowMode;

class FrogportShadowPolicyTest {
    @Test
    void farShadowsKeepOnlyTheBodyFromTheConfiguredDistance() {
        // 32 squared is 1024, and the threshold is inclusive: 1024 qualifies and 1023 does not.
        assertTrue(FrogportShadowPolicy.useBodyOnly(FrogportShadowMode.FAR_SIMPLIFIED, true, 1024.0, 32));
        assertFalse(FrogportShadowPolicy.useBodyOnly(FrogportShadowMode.FAR_SIMPLIFIED, true, 1023.0, 32));
        // A zero threshold puts every distance, 0 included, in the simplified band.
        assertTrue(FrogportShadowPolicy.useBodyOnly(FrogportShadowMode.FAR_SIMPLIFIED, true, 0.0, 0));
        // 50000 squared overflows int; the threshold is compared in double.
        assertFalse(FrogportShadowPolicy.useBodyOnly(FrogportShadowMode.FAR_SIMPLIFIED, true, 2.0e9, 50000));
    }

    @Test
    void otherModesAndNormalPassesDrawEverything() {
        assertFalse(FrogportShadowPolicy.useBodyOnly(FrogportShadowMode.FULL, true, 1.0e6, 32));
        // A false flag marks a normal pass, which is never simplified.
        assertFalse(FrogportShadowPolicy.useBodyOnly(FrogportShadowMode.FAR_SIMPLIFIED, false, 1.0e6, 32));
        // Only the DISABLED mode during a shadow pass leaves out the dynamic renderer.
        assertTrue(FrogportShadowPolicy.omitDynamicRenderer(FrogportShadowMode.DISABLED, true));
        assertFalse(FrogportShadowPolicy.omitDynamicRenderer(FrogportShadowMode.DISABLED, false));
        assertFalse(FrogportShadowPolicy.omitDynamicRenderer(FrogportShadowMode.FULL, true));
    }

    @Test
    void terrainLayoutSizesAndMidBlock() {
        // Only the low byte of the packed result is checked.
        assertEquals(16, FrogportTerrainLayout.computeMidBlock(.25f, .5f, .5f) & 0xFF);
        // 208 bytes for four vertices is 52 bytes each.
        assertEquals(208L, FrogportTerrainLayout.vertexBytes(4));
    }
}
