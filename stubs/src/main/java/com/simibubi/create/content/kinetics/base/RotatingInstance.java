// Stand-in for Create's RotatingInstance (com.simibubi.create.content.kinetics.base): called members only; colour bytes held for real.
package com.simibubi.create.content.kinetics.base;

import net.createmod.catnip.theme.Color;

public class RotatingInstance {
    public byte red = (byte) 0xFF;
    public byte green = (byte) 0xFF;
    public byte blue = (byte) 0xFF;

    public RotatingInstance setColor(Color color) {
        int rgb = color.getRGB();
        red = (byte) (rgb >> 16);
        green = (byte) (rgb >> 8);
        blue = (byte) rgb;
        return this;
    }

    public void setChanged() {
    }
}
