// Stand-in for Create's FunnelRenderer (com.simibubi.create.content.logistics.funnel): the render entry the funnel mixin wraps; draws nothing.
package com.simibubi.create.content.logistics.funnel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

public class FunnelRenderer extends SafeBlockEntityRenderer<FunnelBlockEntity> {
    @Override
    protected void renderSafe(FunnelBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
            int light, int overlay) {
    }
}
