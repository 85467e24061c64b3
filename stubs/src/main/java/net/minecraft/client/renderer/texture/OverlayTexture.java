// Stand-in for Minecraft's OverlayTexture (net.minecraft.client.renderer.texture): called members only; the real packed value.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}
