// Stand-in for Create's ChainConveyorRenderer (com.simibubi.create.content.kinetics.chainConveyor): the members the project's mixin names and its renderer reads; draws nothing.
package com.simibubi.create.content.kinetics.chainConveyor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class ChainConveyorRenderer extends KineticBlockEntityRenderer<ChainConveyorBlockEntity> {
    public static final ResourceLocation CHAIN_LOCATION = ResourceLocation.withDefaultNamespace("textures/block/chain.png");

    // Create draws the wheel here with SuperByteBuffer.renderInto, then the chains and packages.
    @Override
    protected void renderSafe(ChainConveyorBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }

    private void renderBox(ChainConveyorBlockEntity be, PoseStack ms, MultiBufferSource buffer, int overlay, BlockPos pos,
            ChainConveyorPackage box, float partialTicks) {
    }

    /**
     * Empty; Create draws each connected chain here.
     */
    private void renderChains(ChainConveyorBlockEntity be, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }

    /**
     * Emits no vertices; Create's version writes the chain quad into pConsumer.
     */
    public static void renderPart(PoseStack pPoseStack, VertexConsumer pConsumer, float pMaxY, float pX0, float pZ0,
            float pX1, float pZ1, float pX2, float pZ2, float pX3, float pZ3, float pMinU, float pMaxU, float pMinV,
            float pMaxV, int light1, int light2, boolean far) {
    }

    @Override
    public boolean shouldRenderOffScreen(ChainConveyorBlockEntity be) {
        return true;
    }
}
