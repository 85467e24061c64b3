/*
 * Draws the top and four side faces of a fluid box whose bounds lie inside the unit cube; the
 * bottom face is never drawn. The vertices go straight into a Sodium vertex writer, or the same
 * geometry is handed to the Iris writer. render checks the fluid, the bounds, the pose matrices
 * and the target buffer, and returns false so the caller can fall back. It then builds the cached
 * model-space corners and UVs in the shared Geometry, or reuses them, and passes them to the
 * chosen writer. Both writers share one lazily allocated native scratch buffer, and the
 * scratchInUse flag refuses nested render calls and stops clear from freeing that buffer
 * mid-write.
 */
package org.quatelor.stellarcreateoptimization.client.basin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.caffeinemc.mods.sodium.api.math.MatrixHelper;
import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.createmod.catnip.platform.NeoForgeCatnipServices;
import net.createmod.catnip.render.FluidRenderHelper;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.client.render.SodiumVertexBufferBridge;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.BufferBuilderFormatAccessor;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.PoseStackPoseAccessor;

/**
 * Writes Basin's fluid cuboid either into Sodium's vanilla block format or, when Iris is loaded,
 * through the Iris terrain writer.
 */
public final class BasinFluidVertexWriter {
    /**
     * Five faces of four corners each give 20 vertices, always written as five whole quads.
     */
    static final int VERTEX_COUNT = 5 * 4;
    /**
     * Bytes per vertex in the Iris terrain layout; the shared scratch buffer is sized to it, 20 ×
     * 52 = 1040 bytes, so the smaller block layout also fits.
     */
    static final int TERRAIN_STRIDE = 52;
    private static final int BLOCK_STRIDE = 32;
    private static final int MAX_SCRATCH_BYTES = VERTEX_COUNT * TERRAIN_STRIDE;
    /**
     * The order matters: writeBlock takes the normal for vertices face*4 to face*4+3 from
     * FACES[face], so it must match the vertex offsets 0, 4, 8, 12 and 16 that buildGeometry
     * writes UP, NORTH, SOUTH, WEST and EAST at.
     */
    private static final Direction[] FACES = {
        Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
    };
    private static final VertexFormat BLOCK_FORMAT = DefaultVertexFormat.BLOCK;
    /**
     * Read once when the class initialises and never re-checked afterwards.
     */
    private static final boolean IRIS_LOADED = ModList.get().isLoaded("iris");
    private static final Geometry GEOMETRY = new Geometry();

    /**
     * Native memory from memAlloc, allocated on first use and released only by clear rather than
     * by the garbage collector.
     */
    private static ByteBuffer packedScratch;
    // Guards the shared geometry and scratch buffer against reentrant use.
    private static boolean scratchInUse;

    private BasinFluidVertexWriter() {
    }

    /**
     * Writes a fluid cuboid with the given bounds. Returns {@code false} when the input, transform or
     * target buffer is unsupported, so the caller can render it another way.
     */
    public static boolean render(
        FluidStack fluid,
        float xMin,
        float yMin,
        float zMin,
        float xMax,
        float yMax,
        float zMax,
        MultiBufferSource buffers,
        PoseStack poseStack,
        int packedLight
    ) {
        // A nested call while the shared geometry and scratch are being filled is refused instead
        // of overwriting them. Bounds must be finite, lie within 0..1 and be non-empty on every
        // axis.
        if (scratchInUse || fluid.isEmpty() || !validBounds(xMin, yMin, zMin, xMax, yMax, zMax)) {
            return false;
        }
        // Only the top pose is used, and matrices holding NaN or infinity are rejected before any
        // vertex work is done.
        PoseStack.Pose pose = poseStack.last();
        if (!finite(pose.pose(), pose.normal())) return false;
        VertexConsumer consumer = FluidRenderHelper.getFluidBuilder(buffers);
        // Only Sodium block-format buffers, or Iris terrain buffers when Iris is loaded, are supported.
        Target target = IRIS_LOADED
            ? BasinFluidIrisWriter.classify(consumer)
            : supportsBlock(consumer) ? Target.BLOCK : Target.UNSUPPORTED;
        if (target == Target.UNSUPPORTED) return false;
        // writer stays null on the Iris path, which writes through the consumer itself; the block
        // path falls back when the bridge cannot expose a Sodium writer.
        VertexBufferWriter writer = null;
        if (target == Target.BLOCK) {
            writer = SodiumVertexBufferBridge.tryOf(consumer, BLOCK_FORMAT);
            if (writer == null) return false;
        }
        // Every face uses the fluid's still texture.
        TextureAtlasSprite texture = NeoForgeCatnipServices.FLUID_HELPER.getStillTextureOrMissing(fluid);
        int color = NeoForgeCatnipServices.FLUID_HELPER.getColor(fluid, null, null);
        // Packed light holds block light in bits 4–7 and sky light in bits 20–23. Block light is
        // raised to the fluid's luminosity and sky light is kept: for packedLight 0xF00050 and
        // luminosity 10, blockLight = max(5, 10) = 10 and light = 0xF00000 | 0xA0 = 0xF000A0.
        int blockLight = Math.max((packedLight >> 4) & 0xF, NeoForgeCatnipServices.FLUID_HELPER.getLuminosity(fluid));
        int light = (packedLight & 0xF00000) | (blockLight << 4);
        // The flag is set before the geometry is rebuilt and reset in finally, so an exception
        // from either writer still releases it.
        scratchInUse = true;
        try {
            buildGeometry(GEOMETRY, texture, xMin, yMin, zMin, xMax, yMax, zMax);
            // The ARGB fluid colour is converted to ABGR order, which is the int written as the
            // vertex colour.
            boolean written = target == Target.IRIS_TERRAIN
                ? BasinFluidIrisWriter.write(consumer, pose, GEOMETRY, ColorARGB.toABGR(color), light)
                : writeBlock(writer, pose, GEOMETRY, ColorARGB.toABGR(color), light);
            // Keep the sprite's animation updated once it has been drawn.
            if (written) SpriteUtil.INSTANCE.markSpriteActive(texture);
            return written;
        } finally {
            scratchInUse = false;
        }
    }

    /**
     * Releases the cached sprite and the native scratch buffer on the render thread, scheduling
     * itself there when called from another thread.
     */
    public static void clear() {
        // A queued call runs later on the render thread, where it takes the path below.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(BasinFluidVertexWriter::clear);
            return;
        }
        // Dropping the cached sprite makes the next render rebuild every corner and UV.
        GEOMETRY.cachedTexture = null;
        // When a render is in the middle of writing, the buffer is kept and stays allocated until
        // a later clear.
        if (packedScratch != null && !scratchInUse) {
            MemoryUtil.memFree(packedScratch);
            packedScratch = null;
        }
    }

    /**
     * Returns the shared native-order scratch buffer, limited to {@code byteCount} bytes. Callers must
     * not keep a reference to it after submitting its contents.
     */
    static ByteBuffer acquireScratch(int byteCount) {
        // Requests are capped at 20 terrain-format vertices; the block path asks for 20 × 32 = 640
        // bytes.
        if (byteCount <= 0 || byteCount > MAX_SCRATCH_BYTES) {
            throw new IllegalArgumentException("Invalid Basin fluid scratch size: " + byteCount);
        }
        if (packedScratch == null) {
            packedScratch = MemoryUtil.memAlloc(MAX_SCRATCH_BYTES).order(ByteOrder.nativeOrder());
        }
        // clear resets the position to 0 and the limit to the capacity, then the limit is cut to
        // the requested size, so absolute writes past it throw.
        packedScratch.clear();
        packedScratch.limit(byteCount);
        return packedScratch;
    }

    /**
     * Accepts only a vanilla BufferBuilder in BLOCK format, in quad mode, with a vertex count that
     * is a multiple of four, so the 20 pushed vertices start on a quad boundary.
     */
    static boolean supportsBlock(VertexConsumer consumer) {
        return consumer instanceof BufferBuilder
            && consumer instanceof BufferBuilderFormatAccessor accessor
            && accessor.stellar$getFormat() == BLOCK_FORMAT
            && accessor.stellar$getMode() == VertexFormat.Mode.QUADS
            && (accessor.stellar$getVertexCount() & 3) == 0;
    }

    private static boolean writeBlock(
        VertexBufferWriter writer,
        PoseStack.Pose pose,
        Geometry geometry,
        int color,
        int light
    ) {
        Matrix4f positionMatrix = pose.pose();
        Matrix3f normalMatrix = pose.normal();
        // This flag is passed on to MatrixHelper.transformNormal, which uses it when packing each
        // face normal.
        boolean trustedNormals = ((PoseStackPoseAccessor) (Object) pose).stellar$hasTrustedNormals();
        // For a pure translation, positions are offset by m30..m32 instead of being multiplied by
        // the full matrix.
        boolean translation = isTranslation(positionMatrix, geometry);

        // Every vertex is transformed and validated into the scratch buffer before anything is pushed;
        // the normal is computed once per face.
        ByteBuffer destination = acquireScratch(VERTEX_COUNT * BLOCK_STRIDE);
        for (int face = 0; face < FACES.length; face++) {
            Direction direction = FACES[face];
            float nx = MatrixHelper.transformNormalX(normalMatrix, direction.getStepX(),
                direction.getStepY(), direction.getStepZ());
            float ny = MatrixHelper.transformNormalY(normalMatrix, direction.getStepX(),
                direction.getStepY(), direction.getStepZ());
            float nz = MatrixHelper.transformNormalZ(normalMatrix, direction.getStepX(),
                direction.getStepY(), direction.getStepZ());
            // The float components are computed only to catch NaN or infinity; the packed normal
            // below is what gets written.
            if (!finite(nx, ny, nz)) return false;
            int normal = MatrixHelper.transformNormal(normalMatrix, trustedNormals,
                direction.getStepX(), direction.getStepY(), direction.getStepZ());

            for (int corner = 0; corner < 4; corner++) {
                int vertex = face * 4 + corner;
                float x = translation
                    ? geometry.x[vertex] + positionMatrix.m30()
                    : MatrixHelper.transformPositionX(positionMatrix,
                        geometry.x[vertex], geometry.y[vertex], geometry.z[vertex]);
                float y = translation
                    ? geometry.y[vertex] + positionMatrix.m31()
                    : MatrixHelper.transformPositionY(positionMatrix,
                        geometry.x[vertex], geometry.y[vertex], geometry.z[vertex]);
                float z = translation
                    ? geometry.z[vertex] + positionMatrix.m32()
                    : MatrixHelper.transformPositionZ(positionMatrix,
                        geometry.x[vertex], geometry.y[vertex], geometry.z[vertex]);
                if (!finite(x, y, z)) return false;

                // Block format layout: position, color, UV, light, normal.
                int offset = vertex * BLOCK_STRIDE;
                destination.putFloat(offset, x);
                destination.putFloat(offset + 4, y);
                destination.putFloat(offset + 8, z);
                destination.putInt(offset + 12, color);
                destination.putFloat(offset + 16, geometry.u[vertex]);
                destination.putFloat(offset + 20, geometry.v[vertex]);
                destination.putInt(offset + 24, light);
                destination.putInt(offset + 28, normal);
            }
        }

        // Push all vertices in a single call.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The stack frame passed to the bridge is popped when the try block ends.
            SodiumVertexBufferBridge.push(
                writer, stack, MemoryUtil.memAddress(destination), VERTEX_COUNT, BLOCK_FORMAT);
        }
        return true;
    }

    /**
     * True only when no bound minimum has its sign bit set, the diagonal is exactly 1, and the
     * other six upper-left entries plus the projective terms m03, m13 and m23 have all-zero raw
     * bits. Because raw bits are ORed, a -0.0 in any of those entries, or a -0.0 minimum that
     * validBounds still accepts, takes the full-transform path. The geometry's bits hold the
     * current bounds because buildGeometry runs first.
     */
    static boolean isTranslation(Matrix4f matrix, Geometry geometry) {
        return (geometry.xMinBits | geometry.yMinBits | geometry.zMinBits) >= 0
            && matrix.m00() == 1.0F
            && matrix.m11() == 1.0F
            && matrix.m22() == 1.0F
            && matrix.m33() == 1.0F
            && (Float.floatToRawIntBits(matrix.m01())
            | Float.floatToRawIntBits(matrix.m02())
            | Float.floatToRawIntBits(matrix.m03())
            | Float.floatToRawIntBits(matrix.m10())
            | Float.floatToRawIntBits(matrix.m12())
            | Float.floatToRawIntBits(matrix.m13())
            | Float.floatToRawIntBits(matrix.m20())
            | Float.floatToRawIntBits(matrix.m21())
            | Float.floatToRawIntBits(matrix.m23())) == 0;
    }

    private static void buildGeometry(
        Geometry geometry,
        TextureAtlasSprite texture,
        float xMin,
        float yMin,
        float zMin,
        float xMax,
        float yMax,
        float zMax
    ) {
        // Bounds are compared by raw bit pattern, so 0.0 and -0.0 count as different cache keys.
        int xMinBits = Float.floatToRawIntBits(xMin);
        int yMinBits = Float.floatToRawIntBits(yMin);
        int zMinBits = Float.floatToRawIntBits(zMin);
        int xMaxBits = Float.floatToRawIntBits(xMax);
        int yMaxBits = Float.floatToRawIntBits(yMax);
        int zMaxBits = Float.floatToRawIntBits(zMax);
        // Only instances of exactly TextureAtlasSprite may be served from the cache.
        boolean cacheable = texture.getClass() == TextureAtlasSprite.class;
        // On a cache hit, with the same sprite object and bit-identical bounds, the corners and
        // UVs from the previous call are kept as they are.
        if (cacheable
            && geometry.cachedTexture == texture
            && geometry.xMinBits == xMinBits
            && geometry.yMinBits == yMinBits
            && geometry.zMinBits == zMinBits
            && geometry.xMaxBits == xMaxBits
            && geometry.yMaxBits == yMaxBits
            && geometry.zMaxBits == zMaxBits) {
            return;
        }
        // UP spans x and z at height yMax; NORTH and SOUTH span x and y at zMin and zMax; WEST and
        // EAST span z and y at xMin and xMax.
        writeFace(geometry, 0, Direction.UP, xMin, zMin, xMax, zMax, yMax, texture);
        writeFace(geometry, 4, Direction.NORTH, xMin, yMin, xMax, yMax, zMin, texture);
        writeFace(geometry, 8, Direction.SOUTH, xMin, yMin, xMax, yMax, zMax, texture);
        writeFace(geometry, 12, Direction.WEST, zMin, yMin, zMax, yMax, xMin, texture);
        writeFace(geometry, 16, Direction.EAST, zMin, yMin, zMax, yMax, xMax, texture);
        // Keys are stored only after all five faces are written.
        geometry.xMinBits = xMinBits;
        geometry.yMinBits = yMinBits;
        geometry.zMinBits = zMinBits;
        geometry.xMaxBits = xMaxBits;
        geometry.yMaxBits = yMaxBits;
        geometry.zMaxBits = zMaxBits;
        // Only plain sprites are cached; sprite subclasses are rebuilt on every call.
        geometry.cachedTexture = cacheable ? texture : null;
    }

    private static void writeFace(
        Geometry geometry,
        int vertex,
        Direction direction,
        float left,
        float down,
        float right,
        float up,
        float depth,
        TextureAtlasSprite texture
    ) {
        // Writes the face's four corners, with UVs shrunk slightly toward the sprite centre.
        boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        boolean horizontal = direction.getAxis().isHorizontal();
        boolean xAxis = direction.getAxis() == Direction.Axis.X;
        // A quarter of the sprite's shrink ratio; each UV is moved this fraction of the way toward
        // the sprite centre.
        float shrink = texture.uvShrinkRatio() * 0.25F;
        float centerU = texture.getU0() + (texture.getU1() - texture.getU0()) * 0.5F;
        float centerV = texture.getV0() + (texture.getV1() - texture.getV0()) * 0.5F;

        float x1 = left;
        float floor = Mth.floor(x1);
        float x2 = right;
        float u1;
        float u2;
        // NORTH and EAST measure U back from the ceiling of the right edge, while the other faces
        // measure forward from the floor of the left edge. For 0.125..0.875 both give u1 =
        // getU(0.125) and u2 = getU(0.875), since ceil(0.875) = 1 and 1 − 0.875 = 0.125.
        if (direction == Direction.NORTH || direction == Direction.EAST) {
            floor = Mth.ceil(x2);
            u1 = texture.getU(floor - x2);
            u2 = texture.getU(floor - x1);
        } else {
            u1 = texture.getU(x1 - floor);
            u2 = texture.getU(x2 - floor);
        }
        u1 = Mth.lerp(shrink, u1, centerU);
        u2 = Mth.lerp(shrink, u2, centerU);

        float y1 = down;
        floor = Mth.floor(y1);
        float y2 = up;
        float v1;
        float v2;
        // Only UP measures V up from the floor of its lower edge; side faces measure down from the
        // ceiling of the top edge. For yMin 0.25 and yMax 0.75, ceil gives 1, so v1 = getV(0.25)
        // and v2 = getV(0.75).
        if (direction == Direction.UP) {
            v1 = texture.getV(y1 - floor);
            v2 = texture.getV(y2 - floor);
        } else {
            floor = Mth.ceil(y2);
            v1 = texture.getV(floor - y2);
            v2 = texture.getV(floor - y1);
        }
        v1 = Mth.lerp(shrink, v1, centerV);
        v2 = Mth.lerp(shrink, v2, centerV);

        // For UP the down and up arguments are z values; the positive flag swaps corner order
        // along one axis, which reverses the quad's winding.
        if (!horizontal) {
            put(geometry, vertex++, x1, depth, positive ? y1 : y2, u1, v1);
            put(geometry, vertex++, x1, depth, positive ? y2 : y1, u1, v2);
            put(geometry, vertex++, x2, depth, positive ? y2 : y1, u2, v2);
            put(geometry, vertex, x2, depth, positive ? y1 : y2, u2, v1);
        } else if (xAxis) {
            put(geometry, vertex++, depth, y2, positive ? x2 : x1, u1, v1);
            put(geometry, vertex++, depth, y1, positive ? x2 : x1, u1, v2);
            put(geometry, vertex++, depth, y1, positive ? x1 : x2, u2, v2);
            put(geometry, vertex, depth, y2, positive ? x1 : x2, u2, v1);
        } else {
            put(geometry, vertex++, positive ? x1 : x2, y2, depth, u1, v1);
            put(geometry, vertex++, positive ? x1 : x2, y1, depth, u1, v2);
            put(geometry, vertex++, positive ? x2 : x1, y1, depth, u2, v2);
            put(geometry, vertex, positive ? x2 : x1, y2, depth, u2, v1);
        }
    }

    private static void put(Geometry geometry, int vertex, float x, float y, float z, float u, float v) {
        geometry.x[vertex] = x;
        geometry.y[vertex] = y;
        geometry.z[vertex] = z;
        geometry.u[vertex] = u;
        geometry.v[vertex] = v;
    }

    private static boolean validBounds(
        float xMin,
        float yMin,
        float zMin,
        float xMax,
        float yMax,
        float zMax
    ) {
        // NaN and infinities are rejected first; a zero-thickness axis such as yMin == yMax also
        // fails.
        return finite(xMin, yMin, zMin)
            && finite(xMax, yMax, zMax)
            && xMin >= 0.0F && yMin >= 0.0F && zMin >= 0.0F
            && xMax <= 1.0F && yMax <= 1.0F && zMax <= 1.0F
            && xMin < xMax && yMin < yMax && zMin < zMax;
    }

    /**
     * Checks the whole position matrix and all nine normal-matrix entries, so a NaN in either
     * never reaches the packed vertices.
     */
    private static boolean finite(Matrix4f position, Matrix3f normal) {
        return position.isFinite()
            && Float.isFinite(normal.m00()) && Float.isFinite(normal.m01()) && Float.isFinite(normal.m02())
            && Float.isFinite(normal.m10()) && Float.isFinite(normal.m11()) && Float.isFinite(normal.m12())
            && Float.isFinite(normal.m20()) && Float.isFinite(normal.m21()) && Float.isFinite(normal.m22());
    }

    private static boolean finite(float x, float y, float z) {
        return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z);
    }

    /**
     * Without Iris, render chooses BLOCK or UNSUPPORTED through supportsBlock; with Iris,
     * BasinFluidIrisWriter.classify decides.
     */
    enum Target { BLOCK, IRIS_TERRAIN, UNSUPPORTED }

    /** Cached model-space cuboid corners and UVs, used on the render thread only. */
    static final class Geometry {
        /**
         * null means there is no valid cache, so the next buildGeometry rewrites every face.
         */
        TextureAtlasSprite cachedTexture;
        /**
         * Raw float bits of the bounds from the last build, compared bit for bit on the next call.
         */
        int xMinBits, yMinBits, zMinBits, xMaxBits, yMaxBits, zMaxBits;
        /**
         * Arrays indexed by vertex 0..19, four consecutive corners per face in FACES order.
         */
        final float[] x = new float[VERTEX_COUNT];
        final float[] y = new float[VERTEX_COUNT];
        final float[] z = new float[VERTEX_COUNT];
        final float[] u = new float[VERTEX_COUNT];
        final float[] v = new float[VERTEX_COUNT];
        final float[] transformedX = new float[VERTEX_COUNT];
        final float[] transformedY = new float[VERTEX_COUNT];
        final float[] transformedZ = new float[VERTEX_COUNT];
    }
}
