// Stand-in for Iris's NormI8 (net.irisshaders.iris.vertices): called members only; packs four signed bytes for real.
package net.irisshaders.iris.vertices;

public final class NormI8 {
    private NormI8() {
    }

    public static int pack(float x, float y, float z, float w) {
        return encode(x) | encode(y) << 8 | encode(z) << 16 | encode(w) << 24;
    }

    private static int encode(float component) {
        return (int) (Math.min(Math.max(component, -1.0F), 1.0F) * 127.0F) & 0xFF;
    }

    public static float unpackW(int norm) {
        return (byte) (norm >> 24) / 127.0F;
    }
}
