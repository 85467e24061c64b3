// Stand-in for Sodium's NormI8 (net.caffeinemc.mods.sodium.api.util): called members only; signed-byte normal packing computed for real.
package net.caffeinemc.mods.sodium.api.util;

public final class NormI8 {
    private static final float SCALE = 127.0F;

    private NormI8() {
    }

    // x, y and z go to bytes 0, 1 and 2, each clamped to [-1, 1] and scaled to a signed byte.
    public static int pack(float x, float y, float z) {
        return encode(x) | encode(y) << 8 | encode(z) << 16;
    }

    public static float unpackX(int norm) {
        return (byte) norm / SCALE;
    }

    public static float unpackY(int norm) {
        return (byte) (norm >> 8) / SCALE;
    }

    public static float unpackZ(int norm) {
        return (byte) (norm >> 16) / SCALE;
    }

    private static int encode(float component) {
        return (int) (Math.max(-1.0F, Math.min(1.0F, component)) * SCALE) & 0xFF;
    }
}
