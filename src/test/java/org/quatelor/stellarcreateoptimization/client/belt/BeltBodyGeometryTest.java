/*
 * Tests the belt-body helpers: BeltBodyVboBuilder packing a one-quad source into the BLOCK layout
 * and rejecting a short source, BeltBulkVertexWriter's pose filter, and FunnelFlapShaderPatcher
 * rewriting a minimal Iris vertex shader while refusing shapes it cannot handle. It also tests
 * BeltBodyVboCache's byte budget on an empty cache. QuadSource supplies the fixed geometry that
 * the packing assertions check.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

class BeltBodyGeometryTest {
    /**
     * A minimal vertex shader with Iris-named inputs and no layout qualifiers; the patch must add
     * locations and wrap main, and the failure cases are made by editing this text.
     */
    private static final String VERTEX = "#version 330 core\n"
            + "in vec3 iris_Position;\nin vec4 iris_Color;\nin vec2 iris_UV0;\nin ivec2 iris_UV2;\n"
            + "in vec3 iris_Normal;\nout vec4 color;\n"
            + "void main() {\n    gl_Position = vec4(iris_Position, 1.0);\n    color = iris_Color;\n}\n";

    @Test
    void blockLayoutPacksSourceValuesWithBaseUvOffset() {
        BeltBodyVboBuilder.PackedMesh mesh = BeltBodyVboBuilder.build(new QuadSource(), BeltBodyVboBuilder.Layout.BLOCK,
                new BeltBodyVboBuilder.RenderedIds(1, 2, 3));
        try {
            assertEquals(4, mesh.vertexCount());
            // 32 bytes per vertex, read back as position floats at 0, 4 and 8, packed colour at
            // 12, UV floats at 16 and 20, light at 24 and normal at 28, which leaves no bytes for
            // overlay.
            assertEquals(4 * 32, mesh.bytes());
            // Vertex 2 is the (1, 1) corner of X and Y, at z = 0.5.
            long vertex2 = mesh.address() + 2 * 32;
            assertEquals(1.0F, MemoryUtil.memGetFloat(vertex2));
            assertEquals(1.0F, MemoryUtil.memGetFloat(vertex2 + 4));
            assertEquals(0.5F, MemoryUtil.memGetFloat(vertex2 + 8));
            assertEquals(0xFF102030, MemoryUtil.memGetInt(vertex2 + 12));
            // UV plus the base offset (0.25, 0.125).
            assertEquals(1.25F, MemoryUtil.memGetFloat(vertex2 + 16));
            assertEquals(1.125F, MemoryUtil.memGetFloat(vertex2 + 20));
            assertEquals(0xF000F0, MemoryUtil.memGetInt(vertex2 + 24));
            assertEquals(NormI8.pack(0, 0, 1), MemoryUtil.memGetInt(vertex2 + 28));
        } finally {
            // The mesh lives in native memory that the caller owns; freeing it in finally keeps a
            // failed assertion from leaking it.
            MemoryUtil.nmemFree(mesh.address());
        }
        QuadSource triangle = new QuadSource();
        // Three vertices are not a quad, and build refuses such a source.
        triangle.vertices = 3;
        assertThrows(IllegalArgumentException.class, () -> BeltBodyVboBuilder.build(triangle,
                BeltBodyVboBuilder.Layout.BLOCK, new BeltBodyVboBuilder.RenderedIds(0, 0, 0)));
    }

    @Test
    void bulkWriterTakesOnlyPositiveUniformAffinePoses() {
        assertTrue(BeltBulkVertexWriter.isPositiveUniformAffine(new Matrix4f()));
        // Translation, rotation and a uniform scale of 2 pass; the failures below are a
        // non-uniform scale, a mirror through a negative scale and a projective matrix.
        assertTrue(BeltBulkVertexWriter.isPositiveUniformAffine(new Matrix4f().translate(3, 4, 5).rotateY(0.7F).scale(2)));
        assertFalse(BeltBulkVertexWriter.isPositiveUniformAffine(new Matrix4f().scale(1, 2, 1)));
        assertFalse(BeltBulkVertexWriter.isPositiveUniformAffine(new Matrix4f().scale(-1, 1, 1)));
        assertFalse(BeltBulkVertexWriter.isPositiveUniformAffine(new Matrix4f().perspective(1.0F, 1.0F, 0.1F, 10F)));
    }

    @Test
    void funnelPatchAddsInstanceInputsAndWrapperMain() {
        String vertex = FunnelFlapShaderPatcher.patch(sources(VERTEX)).get(PatchShaderType.VERTEX);
        // Instance inputs are placed at location 11 for pose0 and 15 for local, and the shader's
        // own inputs get explicit locations, with iris_Position in slot 0.
        assertTrue(vertex.contains("layout(location = 11) in vec4 stellar_funnel_pose0;"));
        assertTrue(vertex.contains("layout(location = 15) in vec4 stellar_funnel_local;"));
        assertTrue(vertex.contains("layout(location = 0) in vec3 iris_Position;"));
        assertTrue(vertex.contains("void stellar_funnel_originalMain()"));
        // Light is the component-wise max of the vertex's UV2 and the instance's data.xy, so (0,
        // 240) and (240, 0) give (240, 240).
        assertTrue(vertex.contains("stellar_funnel_light = max(iris_UV2, ivec2(stellar_funnel_data.xy));"));
        // The original main is renamed and called as the last statement of the new main, so the
        // wrapper's own assignments run before it.
        assertTrue(vertex.endsWith("    stellar_funnel_originalMain();\n}\n"));
        // Refused inputs are a shader that already uses gl_InstanceID, one with a second main, one
        // whose global initialiser reads iris_Position, and a source map with no fragment shader.
        assertThrows(IllegalArgumentException.class,
                () -> FunnelFlapShaderPatcher.patch(sources(VERTEX.replace("1.0);", "float(gl_InstanceID));"))));
        assertThrows(IllegalArgumentException.class,
                () -> FunnelFlapShaderPatcher.patch(sources(VERTEX + "void main(void) {}\n")));
        assertThrows(IllegalArgumentException.class,
                () -> FunnelFlapShaderPatcher.patch(sources(VERTEX.replace("out vec4 color;", "vec3 early = iris_Position;"))));
        Map<PatchShaderType, String> vertexOnly = new EnumMap<>(PatchShaderType.class);
        vertexOnly.put(PatchShaderType.VERTEX, VERTEX);
        assertThrows(IllegalArgumentException.class, () -> FunnelFlapShaderPatcher.patch(vertexOnly));
    }

    @Test
    void instancedTemplatesMayUseTheWholeSharedBudgetOfAnEmptyCache() {
        long maximum = StellarClientConfig.beltBodyVbo().maxCacheBytes();
        assertEquals(0L, BeltBodyVboCache.residentBytes());
        // The budget is inclusive: exactly maxCacheBytes fits in an empty cache, and one byte more
        // does not.
        assertTrue(BeltBodyVboCache.reserveMainBytes(maximum));
        assertFalse(BeltBodyVboCache.reserveMainBytes(maximum + 1));
    }

    private static Map<PatchShaderType, String> sources(String vertex) {
        Map<PatchShaderType, String> sources = new EnumMap<>(PatchShaderType.class);
        sources.put(PatchShaderType.VERTEX, vertex);
        sources.put(PatchShaderType.FRAGMENT, "#version 330 core\nvoid main() {}\n");
        return sources;
    }

    /** One unit quad at z = 0.5 facing +z. */
    private static final class QuadSource implements BeltBodyVboSource {
        /**
         * Corners run (0,0), (1,0), (1,1), (0,1), counter-clockwise seen from +z, and U and V
         * reuse the same arrays, so each UV equals its XY.
         */
        private static final float[] X = {0, 1, 1, 0};
        private static final float[] Y = {0, 0, 1, 1};
        /**
         * Mutable so that one test can shrink it to three.
         */
        int vertices = 4;

        @Override public Object stellar$beltMeshIdentity() { return this; }
        @Override public int stellar$beltVertexCount() { return vertices; }
        @Override public float stellar$beltX(int vertex) { return X[vertex]; }
        @Override public float stellar$beltY(int vertex) { return Y[vertex]; }
        @Override public float stellar$beltZ(int vertex) { return 0.5F; }
        @Override public float stellar$beltU(int vertex) { return X[vertex]; }
        @Override public float stellar$beltV(int vertex) { return Y[vertex]; }
        @Override public int stellar$beltColor(int vertex) { return 0xFF102030; }
        @Override public int stellar$beltLight(int vertex) { return 0xF000F0; }
        @Override public int stellar$beltOverlay(int vertex) { return 0; }
        @Override public int stellar$beltNormal(int vertex) { return NormI8.pack(0, 0, 1); }
        @Override public Matrix4f stellar$beltLocalPose() { return new Matrix4f(); }
        @Override public boolean stellar$beltSupportsPersistentUv() { return true; }
        @Override public boolean stellar$beltUsesDynamicLevelLight() { return false; }
        @Override public int stellar$beltColorKey() { return Integer.MIN_VALUE; }
        @Override public int stellar$beltLightKey() { return Integer.MIN_VALUE; }
        @Override public int stellar$beltOverlayKey() { return Integer.MIN_VALUE; }
        /**
         * Base offsets that the packed UVs are shifted by, giving (1.25, 1.125) at vertex 2.
         */
        @Override public float stellar$beltBaseUOffset() { return 0.25F; }
        @Override public float stellar$beltBaseVOffset() { return 0.125F; }
        @Override public float stellar$beltScrollU() { return 0; }
        @Override public float stellar$beltScrollV() { return 0; }
    }
}
