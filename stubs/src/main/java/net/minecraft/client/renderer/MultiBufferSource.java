// Stand-in for Minecraft's MultiBufferSource (net.minecraft.client.renderer): called members only.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return null;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType renderType) {
        }

        // Builds the batch and draws it when it holds vertices.
        private void endBatch(RenderType renderType, com.mojang.blaze3d.vertex.BufferBuilder builder) {
            com.mojang.blaze3d.vertex.MeshData meshData = builder.build();
            if (meshData != null) {
                renderType.draw(meshData);
            }
        }
    }
}
