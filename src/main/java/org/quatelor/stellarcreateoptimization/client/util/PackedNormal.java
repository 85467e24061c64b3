/*
 * Packs four components in [-1, 1] into one int as signed bytes, with x in the lowest byte.
 * Unpacking sign-extends each byte and scales it by 1/127.
 */
package org.quatelor.stellarcreateoptimization.client.util;

public final class PackedNormal {

    private static final float SCALE = 1.0F / 127.0F;

    private PackedNormal() {
    }

    public static float unpackX(int normal) {
        return ((byte) normal) * SCALE;
    }

    public static float unpackY(int normal) {
        return ((byte) (normal >>> 8)) * SCALE;
    }

    public static float unpackZ(int normal) {
        return ((byte) (normal >>> 16)) * SCALE;
    }

    public static float unpackW(int normal) {
        return ((byte) (normal >>> 24)) * SCALE;
    }

    public static int pack(float x, float y, float z, float w) {
        // Casts truncate toward zero, so 0.999 packs to 126 rather than 127, and -1 becomes -127,
        // which masks to 0x81.
        return ((int) (x * 127.0F) & 0xFF)
                | (((int) (y * 127.0F) & 0xFF) << 8)
                | (((int) (z * 127.0F) & 0xFF) << 16)
                | (((int) (w * 127.0F) & 0xFF) << 24);
    }
}
