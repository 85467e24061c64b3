/*
 * Checks how water wheel detail levels are chosen and built. The selector maps settings, three
 * flags and a squared distance to FULL, MEDIUM or LOW. Settings clamp and order their distances.
 * The proxy geometry specs and the model factory must agree on triangle counts. The client config
 * turns the stored distances into settings, enabled only when lossy rendering is on.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.simibubi.create.content.kinetics.waterwheel.WaterWheelRenderer;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.client.waterwheel.WaterWheelLodSelector.Lod;
import org.quatelor.stellarcreateoptimization.client.waterwheel.WaterWheelProxyGeometrySpec.ProxyVariant;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

class WaterWheelLodTest {
    private static final WaterWheelLodSettings DEFAULT = WaterWheelLodSettings.DEFAULT;

    @Test
    void distantWheelsTakeSimplerModels() {
        // The last argument is a squared distance: the default thresholds 256 and 1600 are 16² and
        // 40², and each boundary value still takes the nearer level.
        assertEquals(Lod.FULL, WaterWheelLodSelector.select(DEFAULT, true, false, false, 256.0D));
        assertEquals(Lod.MEDIUM, WaterWheelLodSelector.select(DEFAULT, true, false, false, 257.0D));
        assertEquals(Lod.MEDIUM, WaterWheelLodSelector.select(DEFAULT, true, false, false, 1600.0D));
        assertEquals(Lod.LOW, WaterWheelLodSelector.select(DEFAULT, true, false, false, 1601.0D));
    }

    @Test
    void proxiesOnlyUnderShaderPackWithoutBackend() {
        // With the first and third flags set and the second clear, LOW is chosen even at distance
        // zero.
        assertEquals(Lod.LOW, WaterWheelLodSelector.select(DEFAULT, true, false, true, 0.0D));
        // Clearing the first flag, or setting the second, keeps FULL even at 5000.
        assertEquals(Lod.FULL, WaterWheelLodSelector.select(DEFAULT, false, false, true, 5000.0D));
        assertEquals(Lod.FULL, WaterWheelLodSelector.select(DEFAULT, true, true, true, 5000.0D));
        WaterWheelLodSettings off = new WaterWheelLodSettings(false, 16, 40);
        // Settings that are disabled always give FULL.
        assertEquals(Lod.FULL, WaterWheelLodSelector.select(off, true, false, true, 5000.0D));
    }

    @Test
    void distancesAreClampedAndOrdered() {
        // A full distance of 200 is clamped to 128, and a low distance of 10 is raised to at least
        // the full distance.
        assertEquals(new WaterWheelLodSettings(true, 128, 128), new WaterWheelLodSettings(true, 200, 10));
        WaterWheelLodSettings low = new WaterWheelLodSettings(true, -5, 3);
        // A negative full distance is clamped to 0, while a low distance of 3 is kept, so its
        // square is 9.
        assertEquals(0, low.fullDetailDistance());
        assertEquals(3, low.lowDetailDistance());
        assertEquals(9.0D, low.lowDetailDistanceSquared());
    }

    @Test
    void geometryTablesCountTheirTriangles() {
        // The proxy triangle counts are fixed per variant and level.
        assertEquals(172, WaterWheelProxyGeometrySpec.create(ProxyVariant.SMALL, Lod.LOW).triangleCount());
        assertEquals(392, WaterWheelProxyGeometrySpec.create(ProxyVariant.SMALL, Lod.MEDIUM).triangleCount());
        assertEquals(216, WaterWheelProxyGeometrySpec.create(ProxyVariant.LARGE, Lod.LOW).triangleCount());
        assertEquals(106, WaterWheelProxyGeometrySpec.create(ProxyVariant.LARGE_EXTENSION, Lod.LOW).triangleCount());
        // FULL has no proxy spec and is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> WaterWheelProxyGeometrySpec.create(ProxyVariant.SMALL, Lod.FULL));
    }

    @Test
    void factoryEmitsTheQuadsTheSpecCounts() {
        for (WaterWheelRenderer.Variant variant : WaterWheelRenderer.Variant.values()) {
            // Each renderer variant must have a ProxyVariant of the same name, or valueOf throws.
            ProxyVariant proxy = ProxyVariant.valueOf(variant.name());
            for (Lod lod : new Lod[] {Lod.MEDIUM, Lod.LOW}) {
                BakedModel model = WaterWheelProxyModelFactory.create(variant, lod);
                // Only the quads returned for a null side are counted; each quad is two triangles,
                // so quads * 2 must equal the spec's count.
                int quads = model.getQuads(null, null, null).size();
                assertEquals(WaterWheelProxyGeometrySpec.create(proxy, lod).triangleCount(), quads * 2,
                        variant + " " + lod);
            }
        }
        assertThrows(IllegalArgumentException.class,
                () -> WaterWheelProxyModelFactory.create(WaterWheelRenderer.Variant.SMALL, Lod.FULL));
    }

    @Test
    void proxyIsLossyAndFollowsTheStoredDistances() {
        Map<String, ModConfigSpec.ConfigValue<?>> values = StellarClientConfig.SPEC.getValues();
        ModConfig config = new ModConfig(ModConfig.Type.CLIENT, StellarClientConfig.SPEC, "stellarcreateoptimization");
        try {
            // The stored full distance of 50 is above the low distance of 20.
            values.get("waterWheelLod.fullDetailDistance").set(50);
            values.get("waterWheelLod.lowDetailDistance").set(20);
            StellarClientConfig.onConfigLoaded(new ModConfigEvent.Loading(config));
            // Lossy rendering is still off, so the LOD is published as disabled.
            assertFalse(StellarClientConfig.waterWheelLod().enabled());

            values.get("lossyRendering").set(true);
            StellarClientConfig.onConfigLoaded(new ModConfigEvent.Loading(config));
            // With lossy rendering on, the stored distances apply and the low distance of 20 is
            // raised to 50.
            assertEquals(new WaterWheelLodSettings(true, 50, 50), StellarClientConfig.waterWheelLod());
        } finally {
            // Restores the defaults and reloads them so that later tests see the default settings.
            StellarClientConfig.SPEC.resetToDefaults();
            StellarClientConfig.onConfigLoaded(new ModConfigEvent.Loading(config));
        }
    }
}
