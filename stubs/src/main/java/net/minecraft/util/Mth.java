// Stand-in for Minecraft's Mth (net.minecraft.util): called members only; arithmetic computed for real.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static boolean equal(float first, float second) {
        return Math.abs(second - first) < 1.0E-5F;
    }

    /**
     * Exact Math.sin here; the game reads a lookup table, so results can differ slightly.
     */
    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /**
     * Plain Math.atan2 here, where the game uses its own table-based approximation.
     */
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    // Floor of log2 for positive values; 0 for 1.
    public static int log2(int value) {
        return 31 - Integer.numberOfLeadingZeros(value);
    }
}
