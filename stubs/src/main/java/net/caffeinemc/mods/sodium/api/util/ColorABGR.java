// Stand-in for Sodium's ColorABGR (net.caffeinemc.mods.sodium.api.util): called members only; packing computed for real.
package net.caffeinemc.mods.sodium.api.util;

public final class ColorABGR {
    private ColorABGR() {
    }

    public static int pack(int red, int green, int blue, int alpha) {
        return (alpha & 0xFF) << 24 | (blue & 0xFF) << 16 | (green & 0xFF) << 8 | red & 0xFF;
    }
}
