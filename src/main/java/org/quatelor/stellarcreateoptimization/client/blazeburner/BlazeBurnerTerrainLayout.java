/*
 * Defines the 52-byte vertex layout written for Blaze Burner terrain meshes and the byte-size
 * arithmetic around it. writeVertex places each attribute at a fixed offset inside a vertex slot,
 * and computeMidBlock produces the packed mid-block value that is stored last.
 */
package org.quatelor.stellarcreateoptimization.client.blazeburner;

import java.nio.ByteBuffer;

public final class BlazeBurnerTerrainLayout {
    /**
     * Sum of the fields below: 12 position, 4 color, 8 UV, 4 light, 4 normal, 2 block id, 2 render
     * type, 8 mid UV, 4 tangent and 4 mid-block.
     */
    static final int STRIDE = 52;
    static final int POSITION_OFFSET = 0;
    static final int COLOR_OFFSET = 12;
    static final int UV_OFFSET = 16;
    static final int LIGHT_OFFSET = 24;
    static final int NORMAL_OFFSET = 28;
    static final int BLOCK_ID_OFFSET = 32;
    static final int RENDER_TYPE_OFFSET = 34;
    static final int MID_U_OFFSET = 36;
    static final int MID_V_OFFSET = 40;
    static final int TANGENT_OFFSET = 44;
    static final int MID_BLOCK_OFFSET = 48;

    private BlazeBurnerTerrainLayout() {
    }

    /**
     * Negative counts throw, and the product is taken in long with an overflow check, so 1,000
     * vertices give 52,000 bytes.
     */
    static long vertexBytes(int vertexCount) {
        if (vertexCount < 0) {
            throw new IllegalArgumentException("Negative vertex count");
        }
        return Math.multiplyExact((long) vertexCount, (long) STRIDE);
    }

    /**
     * Counts 28 bytes per vertex plus 36 per quad, and accepts only vertex counts divisible by 4;
     * 8 vertices give 224 + 72 = 296 bytes.
     */
    static long bakedPayloadBytes(int vertexCount) {
        if (vertexCount < 0 || (vertexCount & 3) != 0) {
            throw new IllegalArgumentException("Baked terrain template is not a quad mesh");
        }
        long vertexBytes = Math.multiplyExact(vertexCount, 28L);
        long quadBytes = Math.multiplyExact(vertexCount / 4L, 36L);
        return Math.addExact(vertexBytes, quadBytes);
    }

    /**
     * Offset from the vertex to the centre of the block at the given local position; a vertex at
     * (0.25, 0.5, 1) with position 0, 0, 0 yields (0.25, 0, -0.5).
     */
    static int computeMidBlock(float x, float y, float z, int localPosX, int localPosY, int localPosZ) {
        return packMidBlock(
                localPosX + 0.5f - x,
                localPosY + 0.5f - y,
                localPosZ + 0.5f - z
        );
    }

    public static void writeVertex(ByteBuffer destination, int vertex, float x, float y, float z,
                            int color, float u, float v, int light, int normal,
                            short currentBlock, short currentRenderType,
                            float midU, float midV, int tangent, int midBlock) {
        // Every put is absolute, so the buffer position never moves and byte order comes from the
        // buffer; (vertex + 1) * 52 must not exceed the limit.
        int offset = vertex * STRIDE;
        destination.putFloat(offset + POSITION_OFFSET, x);
        destination.putFloat(offset + POSITION_OFFSET + Float.BYTES, y);
        destination.putFloat(offset + POSITION_OFFSET + Float.BYTES * 2, z);
        destination.putInt(offset + COLOR_OFFSET, color);
        destination.putFloat(offset + UV_OFFSET, u);
        destination.putFloat(offset + UV_OFFSET + Float.BYTES, v);
        destination.putInt(offset + LIGHT_OFFSET, light);
        destination.putInt(offset + NORMAL_OFFSET, normal);
        destination.putShort(offset + BLOCK_ID_OFFSET, currentBlock);
        destination.putShort(offset + RENDER_TYPE_OFFSET, currentRenderType);
        destination.putFloat(offset + MID_U_OFFSET, midU);
        destination.putFloat(offset + MID_V_OFFSET, midV);
        destination.putInt(offset + TANGENT_OFFSET, tangent);
        // Must come before the single-byte put below, which it would otherwise overwrite.
        destination.putInt(offset + MID_BLOCK_OFFSET, midBlock);
        // Fourth byte of the mid-block attribute is forced to 0xFF.
        destination.put(offset + MID_BLOCK_OFFSET + 3, (byte) -1);
    }

    // Packs each offset as a signed byte in 1/64 block units.
    private static int packMidBlock(float x, float y, float z) {
        // Truncates toward zero before masking, so (0.25, 0, -0.5) becomes 16, 0 and -32, packed
        // as 0x10, 0x00 and 0xE0 in bits 0 to 23; bits 24 to 31 stay 0.
        return (int) (x * 64.0f) & 0xFF
                | ((int) (y * 64.0f) & 0xFF) << 8
                | ((int) (z * 64.0f) & 0xFF) << 16;
    }
}
