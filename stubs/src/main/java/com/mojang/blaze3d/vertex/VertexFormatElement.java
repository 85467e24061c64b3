// Stand-in for Minecraft's VertexFormatElement (com.mojang.blaze3d.vertex): called members only; element sizes computed for real.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(int id, int index, Type type, Usage usage, int count) {
    public static final VertexFormatElement POSITION = register(0, 0, Type.FLOAT, Usage.POSITION, 3);
    public static final VertexFormatElement COLOR = register(1, 0, Type.UBYTE, Usage.COLOR, 4);
    public static final VertexFormatElement UV0 = register(2, 0, Type.FLOAT, Usage.UV, 2);
    public static final VertexFormatElement UV = UV0;
    public static final VertexFormatElement UV1 = register(3, 1, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement UV2 = register(4, 2, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement NORMAL = register(5, 0, Type.BYTE, Usage.NORMAL, 3);

    /**
     * A reused id silently replaces the earlier element in this stub; the game's throws on a
     * duplicate registration.
     */
    public static VertexFormatElement register(int id, int index, Type type, Usage usage, int count) {
        VertexFormatElement element = new VertexFormatElement(id, index, type, usage, count);
        Registered.BY_ID[id] = element;
        return element;
    }

    // Ids run from 0 to 31; an unused id answers null.
    public static VertexFormatElement byId(int id) {
        return Registered.BY_ID[id];
    }

    private static final class Registered {
        private static final VertexFormatElement[] BY_ID = new VertexFormatElement[32];
    }

    public int byteSize() {
        return type.size() * count;
    }

    public enum Type {
        FLOAT(4),
        UBYTE(1),
        BYTE(1),
        USHORT(2),
        SHORT(2),
        UINT(4),
        INT(4);

        private final int size;

        Type(int size) {
            this.size = size;
        }

        public int size() {
            return size;
        }
    }

    public enum Usage {
        POSITION,
        NORMAL,
        COLOR,
        UV,
        GENERIC
    }
}
