/*
 * Tests BreakingTextureCache.render, which writes a quad into a block-crack decal consumer and
 * reports whether it did. Each test builds the top face of a unit cube, wraps a Recorder in a
 * SheetedDecalTextureGenerator and compares the flat position, light and normal values that reach
 * it. The option is switched on through StellarClientConfig and a simulated config load. Teardown
 * restores defaults and clears the cache, so no test sees another's config or cached data.
 */
package org.quatelor.stellarcreateoptimization.client.crack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

class BreakingTextureCacheTest {
    /**
     * Per-vertex packed light passed to render; the fourth number of each expected vertex matches
     * it, 1 to 4.
     */
    private static final int[] LIGHT = {1, 2, 3, 4};

    @AfterEach
    void reset() {
        // Defaults go through the same load handler that enable uses, then the cache is emptied,
        // so each test starts disabled and empty.
        StellarClientConfig.SPEC.resetToDefaults();
        reload();
        BreakingTextureCache.clear();
    }

    @Test
    void plainQuadsAreWrittenToTheDecalFromCachedVertices() {
        enable();
        Recorder recorder = new Recorder();
        PoseStack poseStack = new PoseStack();
        // Corner (0, 1, 0) must therefore come out as (10, 21, 30).
        poseStack.translate(10, 20, 30);
        BakedQuad quad = quad(0);
        // Two passes with the same quad: the second must write exactly what the first did; values
        // are cleared so each pass checks only its own output.
        for (int pass = 0; pass < 2; pass++) {
            recorder.values.clear();
            // Overlay 7 is passed, but the Recorder drops setUv1, so it is absent from the
            // expected values.
            assertTrue(BreakingTextureCache.render(decal(recorder), poseStack.last(), quad, LIGHT, 7));
            assertArrayEquals(new float[] {
                    10, 21, 30, 1, 0, 1, 0,
                    11, 21, 30, 2, 0, 1, 0,
                    11, 21, 31, 3, 0, 1, 0,
                    10, 21, 31, 4, 0, 1, 0}, recorder.floats());
        }
    }

    @Test
    void otherConsumersQuadsAndTheDisabledOptionKeepTheOriginalPath() {
        Recorder recorder = new Recorder();
        PoseStack.Pose pose = new PoseStack().last();
        assertFalse(BreakingTextureCache.render(decal(recorder), pose, quad(0), LIGHT, 0));
        enable();
        // A consumer that is not the decal generator keeps the original path.
        assertFalse(BreakingTextureCache.render(recorder, pose, quad(0), LIGHT, 0));
        // Non-zero baked light (0xF0) in the quad data also keeps the original path.
        assertFalse(BreakingTextureCache.render(decal(recorder), pose, quad(0xF0), LIGHT, 0));
        // None of the declined calls may write to the target.
        assertTrue(recorder.values.isEmpty());
    }

    private static void enable() {
        StellarClientConfig.SPEC.getValues().get("breakingTexture.geometryCacheEnabled").set(true);
        reload();
    }

    private static void reload() {
        StellarClientConfig.onConfigLoaded(new ModConfigEvent.Loading(
                new ModConfig(ModConfig.Type.CLIENT, StellarClientConfig.SPEC, "stellarcreateoptimization")));
    }

    private static VertexConsumer decal(VertexConsumer target) {
        return new SheetedDecalTextureGenerator(target, new PoseStack().last(), 1.0F);
    }

    /**
     * The top face of a unit cube at y = 1, in the block format: position, colour, UV, light, normal.
     */
    private static BakedQuad quad(int bakedLight) {
        float[][] corners = {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}};
        // Block format is 8 ints per vertex: position at 0 to 2, colour at 3, UV at 4 and 5, light
        // at 6, normal at 7.
        int[] data = new int[32];
        for (int vertex = 0; vertex < 4; vertex++) {
            int base = vertex * 8;
            data[base] = Float.floatToRawIntBits(corners[vertex][0]);
            data[base + 1] = Float.floatToRawIntBits(corners[vertex][1]);
            data[base + 2] = Float.floatToRawIntBits(corners[vertex][2]);
            // All colour bits set: white with full alpha.
            data[base + 3] = -1;
            // U steps 0, 0.25, 0.5, 0.75; V and the normal slot stay zero.
            data[base + 4] = Float.floatToRawIntBits(vertex * 0.25F);
            data[base + 6] = bakedLight;
        }
        // Tint index -1 means untinted; no sprite is needed for these tests.
        return new BakedQuad(data, -1, Direction.UP, null, true, true);
    }

    /**
     * Records position, light and normal of each vertex it receives.
     */
    private static final class Recorder implements VertexConsumer {
        /**
         * Flat list in call order: seven floats per vertex, three position, one light, three
         * normal.
         */
        private final List<Float> values = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            values.add(x);
            values.add(y);
            values.add(z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Only u, the block-light half of packed light, is kept.
            values.add((float) u);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            values.add(x);
            values.add(y);
            values.add(z);
            return this;
        }

        private float[] floats() {
            float[] result = new float[values.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = values.get(i);
            }
            return result;
        }
    }
}
