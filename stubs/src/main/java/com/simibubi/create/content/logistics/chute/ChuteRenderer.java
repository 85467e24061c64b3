// Stand-in for Create's ChuteRenderer (com.simibubi.create.content.logistics.chute): the members the project's mixin names; draws nothing.
package com.simibubi.create.content.logistics.chute;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

public class ChuteRenderer extends SafeBlockEntityRenderer<ChuteBlockEntity> {
    /**
     * Create draws the chute's item here; this body is empty.
     */
    @Override
    protected void renderSafe(ChuteBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }

    public static void renderItem(ChuteBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }
}
