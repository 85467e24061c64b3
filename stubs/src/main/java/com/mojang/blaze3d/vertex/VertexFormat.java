// Stand-in for Minecraft's VertexFormat (com.mojang.blaze3d.vertex): called members only; sizes and index counts computed for real.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;
    private final java.util.List<VertexFormatElement> elements;
    private final java.util.Map<VertexFormatElement, Integer> offsets;

    public VertexFormat(int vertexSize) {
        this(vertexSize, java.util.List.of(), java.util.Map.of());
    }

    private VertexFormat(int vertexSize, java.util.List<VertexFormatElement> elements,
            java.util.Map<VertexFormatElement, Integer> offsets) {
        this.vertexSize = vertexSize;
        this.elements = elements;
        this.offsets = offsets;
    }

    public static Builder builder() {
        return new Builder();
    }

    public java.util.List<VertexFormatElement> getElements() {
        return elements;
    }

    // -1 for an element the format does not hold.
    public int getOffset(VertexFormatElement element) {
        return offsets.getOrDefault(element, -1);
    }

    // Offsets are laid out in insertion order, padding included, as the real builder does.
    public static class Builder {
        private final java.util.List<VertexFormatElement> elements = new java.util.ArrayList<>();
        private final java.util.Map<VertexFormatElement, Integer> offsets = new java.util.IdentityHashMap<>();
        private int offset;

        public Builder add(String name, VertexFormatElement element) {
            elements.add(element);
            offsets.put(element, offset);
            offset += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            offset += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(offset, java.util.List.copyOf(elements), offsets);
        }
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public enum Mode {
        LINES,
        TRIANGLES,
        QUADS;

        // Lines and quads are drawn as GL_TRIANGLES, like triangles themselves.
        public final int asGLMode = 4;

        // Quads are drawn as two triangles: six indices per four vertices.
        public int indexCount(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }

    public enum IndexType {
        SHORT(5123, 2),
        INT(5125, 4);

        public final int asGLType;
        public final int bytes;

        IndexType(int asGLType, int bytes) {
            this.asGLType = asGLType;
            this.bytes = bytes;
        }

        public static IndexType least(int indexCount) {
            return (indexCount & 0xFFFF0000) != 0 ? INT : SHORT;
        }
    }
}
