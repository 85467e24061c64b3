// Stand-in for Iris's FullyBufferedMultiBufferSource (net.irisshaders.batchedentityrendering.impl): buffers nothing.
package net.irisshaders.batchedentityrendering.impl;

import net.minecraft.client.renderer.MultiBufferSource;

public class FullyBufferedMultiBufferSource extends MultiBufferSource.BufferSource {
    /**
     * Null here; Iris returns a buffering vertex consumer.
     */
    @Override
    public com.mojang.blaze3d.vertex.VertexConsumer getBuffer(net.minecraft.client.renderer.RenderType renderType) {
        return null;
    }

    @Override
    public void endBatch() {
    }

    public void endBatchWithType(TransparencyType transparencyType) {
    }
}
