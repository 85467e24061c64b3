// Stand-in for Iris's IrisVertexFormats (net.irisshaders.iris.vertices): called members only; formats laid out element by element as Iris builds them.
package net.irisshaders.iris.vertices;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

public final class IrisVertexFormats {
    public static final VertexFormatElement ENTITY_ELEMENT =
            VertexFormatElement.register(10, 10, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.GENERIC, 2);
    public static final VertexFormatElement ENTITY_ID_ELEMENT =
            VertexFormatElement.register(11, 11, VertexFormatElement.Type.USHORT, VertexFormatElement.Usage.UV, 3);
    public static final VertexFormatElement MID_TEXTURE_ELEMENT =
            VertexFormatElement.register(12, 12, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 2);
    public static final VertexFormatElement TANGENT_ELEMENT =
            VertexFormatElement.register(13, 13, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.GENERIC, 4);
    public static final VertexFormatElement MID_BLOCK_ELEMENT =
            VertexFormatElement.register(14, 14, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.GENERIC, 3);

    // 52 bytes, laid out as Iris builds it: one padding byte after the normal and after mid-block.
    public static final VertexFormat TERRAIN = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0)
            .add("UV2", VertexFormatElement.UV2)
            .add("Normal", VertexFormatElement.NORMAL)
            .padding(1)
            .add("mc_Entity", ENTITY_ELEMENT)
            .add("mc_midTexCoord", MID_TEXTURE_ELEMENT)
            .add("at_tangent", TANGENT_ELEMENT)
            .add("at_midBlock", MID_BLOCK_ELEMENT)
            .padding(1)
            .build();

    // 54 bytes: overlay (UV1) before light, one padding byte after the normal.
    public static final VertexFormat ENTITY = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0)
            .add("UV1", VertexFormatElement.UV1)
            .add("UV2", VertexFormatElement.UV2)
            .add("Normal", VertexFormatElement.NORMAL)
            .padding(1)
            .add("iris_Entity", ENTITY_ID_ELEMENT)
            .add("mc_midTexCoord", MID_TEXTURE_ELEMENT)
            .add("at_tangent", TANGENT_ELEMENT)
            .build();

    private IrisVertexFormats() {
    }
}
