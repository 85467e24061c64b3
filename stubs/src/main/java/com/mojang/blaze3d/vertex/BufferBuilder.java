// Stand-in for Minecraft's BufferBuilder (com.mojang.blaze3d.vertex): called members only; records nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    // Nothing is recorded, so there is never a mesh to build.
    @javax.annotation.Nullable
    public MeshData build() {
        return null;
    }

    /**
     * Throws on every call in this stub; the game's builder throws only when no vertex was added.
     */
    public MeshData buildOrThrow() {
        throw new IllegalStateException("BufferBuilder was empty");
    }
}
