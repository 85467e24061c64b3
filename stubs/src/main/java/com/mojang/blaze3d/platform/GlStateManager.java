// Stand-in for Minecraft's GlStateManager (com.mojang.blaze3d.platform): called members only; no GL calls, default answers.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _glBindBuffer(int target, int buffer) {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _activeTexture(int texture) {
    }

    public static void _glBindVertexArray(int array) {
    }

    public static int _glGenBuffers() {
        return 0;
    }

    public static void _glDeleteBuffers(int buffer) {
    }
}
