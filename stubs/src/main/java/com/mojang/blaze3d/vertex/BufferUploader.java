// Stand-in for Minecraft's BufferUploader (com.mojang.blaze3d.vertex): called members only; does nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void invalidate() {
    }

    public static void drawWithShader(MeshData meshData) {
    }

    public static void draw(MeshData meshData) {
    }
}
