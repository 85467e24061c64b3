// Stand-in for Minecraft's VertexBuffer (com.mojang.blaze3d.vertex): called members only; no GL buffer.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private int indexCount;
    private VertexFormat.Mode mode;
    private VertexFormat.IndexType indexType;

    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData meshData) {
    }

    private VertexFormat.IndexType getIndexType() {
        return indexType;
    }

    public void draw() {
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }

    /**
     * Always false in this stub, even after close; the game's reports a closed buffer as invalid.
     */
    public boolean isInvalid() {
        return false;
    }
}
