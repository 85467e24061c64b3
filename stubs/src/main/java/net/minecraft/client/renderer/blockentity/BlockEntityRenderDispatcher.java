// Stand-in for Minecraft's BlockEntityRenderDispatcher (net.minecraft.client.renderer.blockentity): no renderers registered outside the game.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    /**
     * Draws nothing, while the game looks up the renderer and draws within its view distance.
     */
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack,
                                               net.minecraft.client.renderer.MultiBufferSource bufferSource) {
    }

    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return null;
    }
}
