// Stand-in for Catnip's Color (net.createmod.catnip.theme): called members only; holds an RGB value.
package net.createmod.catnip.theme;

public class Color {
    private final int rgb;

    public Color(int rgb) {
        this.rgb = rgb;
    }

    public int getRGB() {
        return rgb;
    }

    public static Color rainbowColor(int timeStep) {
        return new Color(0xFFFFFF);
    }
}
