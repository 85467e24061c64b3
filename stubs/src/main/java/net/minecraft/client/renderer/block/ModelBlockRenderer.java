// Stand-in for Minecraft's ModelBlockRenderer (net.minecraft.client.renderer.block): the member the crack-cache mixin names; renders nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    // The game computes the quad's tint here and hands it to consumer.putBulkData.
    private void putQuadData(BlockAndTintGetter level, BlockState state, BlockPos pos, VertexConsumer consumer,
                             PoseStack.Pose pose, BakedQuad quad, float brightness0, float brightness1,
                             float brightness2, float brightness3, int lightmap0, int lightmap1, int lightmap2,
                             int lightmap3, int packedOverlay) {
    }
}
