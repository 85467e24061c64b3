// Stand-in for Minecraft's MeshData (com.mojang.blaze3d.vertex): called members only; holds its draw state.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.drawState = drawState;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
                            VertexFormat.IndexType indexType) {
    }

    /**
     * Always an empty buffer in this stub; the game's holds the built vertex bytes.
     */
    public java.nio.ByteBuffer vertexBuffer() {
        return java.nio.ByteBuffer.allocate(0);
    }
}
