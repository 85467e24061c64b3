// Stand-in for Iris' extended EntityVertex (net.irisshaders.iris.compat.sodium.impl.vertex_format.entity_xhfp): called members only; writes nothing.
// Only the unjoined ChuteItemExtendedVertexWriter calls it; written for an older Iris (the class is gone from Iris 1.8).
package net.irisshaders.iris.compat.sodium.impl.vertex_format.entity_xhfp;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.irisshaders.iris.vertices.IrisVertexFormats;

public final class EntityVertex {
    public static final VertexFormat FORMAT = IrisVertexFormats.ENTITY;
    public static final int STRIDE = IrisVertexFormats.ENTITY.getVertexSize();

    private EntityVertex() {
    }

    public static void write(long ptr, float x, float y, float z, int color, float u, float v, float midU, float midV,
            int light, int overlay, int normal, int tangent) {
    }
}
