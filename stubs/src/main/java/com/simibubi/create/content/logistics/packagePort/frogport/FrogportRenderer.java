// Stand-in for Create's FrogportRenderer (com.simibubi.create.content.logistics.packagePort.frogport): the method the frogport mixin names; draws nothing.
package com.simibubi.create.content.logistics.packagePort.frogport;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

public class FrogportRenderer extends SmartBlockEntityRenderer<FrogportBlockEntity> {
    @Override
    protected void renderSafe(FrogportBlockEntity blockEntity, float partialTicks, PoseStack ms,
                              MultiBufferSource buffer, int light, int overlay) {
    }
}
