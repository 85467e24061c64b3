/*
 * Tests how one compiled chain span is written to a vertex consumer. Near spans become two
 * double-sided planes with scrolled UVs and a separate light at each end. Far spans use a fixed
 * texture strip, and a lossy config option drops their second plane. The recorder keeps x, UV,
 * packed light and colour for each vertex, and the config is reset and reloaded after every test.
 */
package org.quatelor.stellarcreateoptimization.client.chainconveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity.ConnectionStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

class ChainConveyorSpanRendererTest {
    /**
     * The two lights differ in both their block and sky parts, so each end's light can be told
     * apart.
     */
    private static final int NEAR_LIGHT = LightTexture.pack(3, 15);
    private static final int FAR_LIGHT = LightTexture.pack(12, 4);
    // Straight along +x, 3 blocks long.
    private static final ChainConveyorRenderConnection SPAN = ChainConveyorRenderConnection.compile(BlockPos.ZERO,
            new BlockPos(3, 0, 0), new ConnectionStats(0.0F, 3.0F, new Vec3(0.5, 1, 0.5), new Vec3(3.5, 1, 0.5)));

    @AfterEach
    void resetConfig() {
        // Resets the spec and fires the load event again, so options set by one test do not carry
        // into the next.
        StellarClientConfig.SPEC.resetToDefaults();
        load();
    }

    @Test
    void nearSpanWritesBothPlanesDoubleSidedWithScrolledUvAndEndLights() {
        List<Vertex> vertices = render(false);
        // Two planes of four corners, each written for both faces, give 16 vertices.
        assertEquals(16, vertices.size());
        for (int i = 0; i < 16; i++) {
            Vertex vertex = vertices.get(i);
            // The span runs along x from 0.5 to 3.5, so x alone shows which end a vertex belongs
            // to.
            boolean farEnd = Math.abs(vertex.x - 3.5) < 1.0E-4;
            assertEquals(farEnd ? 3.5 : 0.5, vertex.x, 1.0E-4);
            // The far end takes the target's light and the top of the scrolled V range.
            assertEquals(farEnd ? FAR_LIGHT : NEAR_LIGHT, vertex.light);
            // V goes from 3.25 at the start to 0.25 at the far end: the 0.25 offset plus the span
            // length of 3.
            assertEquals(farEnd ? 0.25F : 3.25F, vertex.v, 1.0E-6F);
            // Opaque white, as Create draws its chains.
            assertEquals(0xFFFFFFFF, vertex.color);
        }
        // Each plane gets its own U strip: 0 to 3/16, then 3/16 to 6/16.
        assertEquals(Set.of(0.0F, 3.0F / 16.0F), us(vertices.subList(0, 8)));
        assertEquals(Set.of(3.0F / 16.0F, 6.0F / 16.0F), us(vertices.subList(8, 16)));
    }

    @Test
    void farSpanUsesTheFixedStripAndDropsItsSecondPlaneOnlyWhenAsked() {
        List<Vertex> vertices = render(true);
        assertEquals(16, vertices.size());
        // Far spans use the strip 3/16 to 4/16 and V from 0 at the far end to 1/16 at the start,
        // regardless of the offset and the length.
        assertEquals(Set.of(3.0F / 16.0F, 0.25F), us(vertices));
        for (Vertex vertex : vertices) {
            assertEquals(Math.abs(vertex.x - 3.5) < 1.0E-4 ? 0.0F : 1.0F / 16.0F, vertex.v, 1.0E-6F);
        }

        set("lossyRendering", true);
        set("chainConveyorRender.farSinglePlane", true);
        load();
        assertEquals(8, render(true).size());
        assertEquals(16, render(false).size());
    }

    private static List<Vertex> render(boolean far) {
        Recorder recorder = new Recorder();
        // Renders SPAN with an identity pose, a 0.25 V offset and the two end lights.
        ChainConveyorSpanRenderer.render(new PoseStack().last(), recorder, 0.25F, SPAN, NEAR_LIGHT, FAR_LIGHT, far);
        return recorder.vertices;
    }

    private static Set<Float> us(List<Vertex> vertices) {
        // The TreeSet collapses repeated U values, so a strip compares as just its two edges.
        Set<Float> us = new TreeSet<>();
        vertices.forEach(vertex -> us.add(vertex.u));
        return us;
    }

    private static void set(String path, Object value) {
        // Sets a config entry by its dotted path; the change reaches the renderer only after
        // load() runs.
        StellarClientConfig.SPEC.getValues().get(path).set(value);
    }

    private static void load() {
        // Passes a CLIENT config loading event for the spec to onConfigLoaded, as happens when the
        // config file loads.
        StellarClientConfig.onConfigLoaded(new ModConfigEvent.Loading(
                new ModConfig(ModConfig.Type.CLIENT, StellarClientConfig.SPEC, "stellarcreateoptimization")));
    }

    private static final class Vertex {
        private final float x;
        private float u;
        private float v;
        private int light;
        private int color;

        private Vertex(float x) {
            this.x = x;
        }
    }

    private static final class Recorder implements VertexConsumer {
        private final List<Vertex> vertices = new ArrayList<>();

        private Vertex last() {
            return vertices.get(vertices.size() - 1);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices.add(new Vertex(x));
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Packs alpha, red, green and blue into one ARGB int, so opaque white reads
            // 0xFFFFFFFF.
            last().color = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            last().u = u;
            last().v = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Rejoins the two halves of the light, u low and v high, so the result compares
            // directly with LightTexture.pack.
            last().light = u | v << 16;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
