package org.quatelor.stellarcreateoptimization.client.crack;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Vec3i;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

/**
 * Decoded positions, UVs and face normals of static block-model quads, reused while block-breaking
 * cracks are drawn. Face culling, tint, light and the destroy-stage UVs stay with the original
 * renderer and the decal consumer; only the per-vertex unpacking of the quad data is skipped.
 */
public final class BreakingTextureCache {
    private static final int MAX_QUADS = 512;
    private static final int VERTICES = 4;
    /**
     * DefaultVertexFormat.BLOCK in ints: position (0-2), colour (3), UV (4-5), light (6), normal (7).
     */
    private static final int INTS_PER_VERTEX = 8;
    private static final int FLOATS_PER_VERTEX = 5;
    private static final int NORMAL_OFFSET = VERTICES * FLOATS_PER_VERTEX;
    /**
     * Remembered for quads the cache cannot write, so they are checked only once.
     */
    private static final float[] UNSUPPORTED = new float[0];
    private static final Map<BakedQuad, float[]> QUADS = new IdentityHashMap<>();
    private static final Vector3f POSITION = new Vector3f();
    private static final Vector3f NORMAL = new Vector3f();

    private BreakingTextureCache() {
    }

    /**
     * Writes the quad into the decal consumer from cached vertices. Returns false, writing
     * nothing, when the option is off, the consumer is not the standard decal consumer or the
     * quad is not plain static data; the caller then runs the original putBulkData.
     */
    public static boolean render(VertexConsumer consumer, PoseStack.Pose pose, BakedQuad quad, int[] lightmap, int packedOverlay) {
        // The exact class is required: the decal consumer replaces colour and UV, which is what
        // lets this path pass white and the stored UVs. Chunk meshing never uses it, so the
        // cache is only touched on the render thread.
        if (!StellarClientConfig.breakingTextureCacheEnabled()
                || consumer.getClass() != SheetedDecalTextureGenerator.class) {
            return false;
        }
        float[] vertices = QUADS.get(quad);
        if (vertices == null) {
            vertices = decode(quad);
            // A full cache starts over, so the quads of the blocks being broken now are kept.
            if (QUADS.size() >= MAX_QUADS) {
                QUADS.clear();
            }
            QUADS.put(quad, vertices);
        }
        if (vertices == UNSUPPORTED) {
            return false;
        }

        Matrix4f matrix = pose.pose();
        pose.transformNormal(vertices[NORMAL_OFFSET], vertices[NORMAL_OFFSET + 1], vertices[NORMAL_OFFSET + 2], NORMAL);
        for (int vertex = 0; vertex < VERTICES; vertex++) {
            int offset = vertex * FLOATS_PER_VERTEX;
            matrix.transformPosition(vertices[offset], vertices[offset + 1], vertices[offset + 2], POSITION);
            consumer.addVertex(POSITION.x(), POSITION.y(), POSITION.z(), -1,
                    vertices[offset + 3], vertices[offset + 4], packedOverlay, lightmap[vertex],
                    NORMAL.x(), NORMAL.y(), NORMAL.z());
        }
        return true;
    }

    public static void clear() {
        QUADS.clear();
    }

    private static float[] decode(BakedQuad quad) {
        int[] data = quad.getVertices();
        // Subclasses may carry dynamic data, and other vertex counts or layouts are not the
        // plain block format.
        if (quad.getClass() != BakedQuad.class || data.length != VERTICES * INTS_PER_VERTEX) {
            return UNSUPPORTED;
        }
        float[] vertices = new float[NORMAL_OFFSET + 3];
        for (int vertex = 0; vertex < VERTICES; vertex++) {
            int base = vertex * INTS_PER_VERTEX;
            // Baked light or per-vertex normals would change the written light and normal.
            if (data[base + 6] != 0 || data[base + 7] != 0) {
                return UNSUPPORTED;
            }
            int offset = vertex * FLOATS_PER_VERTEX;
            vertices[offset] = Float.intBitsToFloat(data[base]);
            vertices[offset + 1] = Float.intBitsToFloat(data[base + 1]);
            vertices[offset + 2] = Float.intBitsToFloat(data[base + 2]);
            vertices[offset + 3] = Float.intBitsToFloat(data[base + 4]);
            vertices[offset + 4] = Float.intBitsToFloat(data[base + 5]);
        }
        Vec3i normal = quad.getDirection().getNormal();
        vertices[NORMAL_OFFSET] = normal.getX();
        vertices[NORMAL_OFFSET + 1] = normal.getY();
        vertices[NORMAL_OFFSET + 2] = normal.getZ();
        return vertices;
    }
}
