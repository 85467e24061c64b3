// Stand-in for Iris's IrisExtendedBufferBuilder (net.irisshaders.iris.vertices): the accessors Iris mixes into BufferBuilder.
package net.irisshaders.iris.vertices;

import com.mojang.blaze3d.vertex.VertexFormat;

public interface IrisExtendedBufferBuilder {
    VertexFormat iris$format();

    VertexFormat.Mode iris$mode();

    boolean iris$extending();

    boolean iris$isTerrain();

    boolean iris$injectNormalAndUV1();

    int iris$vertexCount();

    short iris$currentBlock();

    short iris$currentRenderType();

    int iris$currentLocalPosX();

    int iris$currentLocalPosY();

    int iris$currentLocalPosZ();
}
