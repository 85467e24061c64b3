// Stand-in for Flywheel's ColoredLitOverlayInstance (dev.engine_room.flywheel.lib.instance): called members only; overlay held for real.
package dev.engine_room.flywheel.lib.instance;

import net.minecraft.client.renderer.texture.OverlayTexture;

public abstract class ColoredLitOverlayInstance extends ColoredLitInstance {
    public int overlay = OverlayTexture.NO_OVERLAY;

    public ColoredLitOverlayInstance overlay(int overlay) {
        this.overlay = overlay;
        return this;
    }
}
