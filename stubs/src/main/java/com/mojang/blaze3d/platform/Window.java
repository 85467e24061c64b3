// Stand-in for Minecraft's Window (com.mojang.blaze3d.platform): called members only; no window, zero size.
package com.mojang.blaze3d.platform;

public final class Window {
    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }
}
