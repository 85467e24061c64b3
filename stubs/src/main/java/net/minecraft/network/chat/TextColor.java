// Stand-in for Minecraft's TextColor (net.minecraft.network.chat): an RGB value.
package net.minecraft.network.chat;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
