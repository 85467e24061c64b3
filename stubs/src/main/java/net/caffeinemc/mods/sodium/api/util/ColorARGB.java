// Stand-in for Sodium's ColorARGB (net.caffeinemc.mods.sodium.api.util): called members only; channel swap computed for real.
package net.caffeinemc.mods.sodium.api.util;

public final class ColorARGB {
    private ColorARGB() {
    }

    // Swaps red and blue: ARGB to ABGR.
    public static int toABGR(int color) {
        return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >> 16 & 0xFF;
    }

    public static int pack(int red, int green, int blue, int alpha) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int unpackAlpha(int color) {
        return color >>> 24 & 0xFF;
    }

    public static int unpackRed(int color) {
        return color >> 16 & 0xFF;
    }

    public static int unpackGreen(int color) {
        return color >> 8 & 0xFF;
    }

    public static int unpackBlue(int color) {
        return color & 0xFF;
    }

    // ARGB to ABGR with the alpha replaced.
    public static int toABGR(int color, int alpha) {
        return toABGR(color) & 0x00FFFFFF | (alpha & 0xFF) << 24;
    }
}
