// Stand-in for Create's BasinRenderer (com.simibubi.create.content.processing.basin): the methods the basin mixins name; draws nothing.
package com.simibubi.create.content.processing.basin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

public class BasinRenderer extends SmartBlockEntityRenderer<BasinBlockEntity> {
    @Override
    protected void renderSafe(BasinBlockEntity basin, float partialTicks, PoseStack ms, MultiBufferSource buffer,
                              int light, int overlay) {
        renderFluids(basin, partialTicks, ms, buffer, light, overlay);
    }

    /**
     * Fixed 0 here; Create draws the fluids and returns their surface height.
     */
    protected float renderFluids(BasinBlockEntity basin, float partialTicks, PoseStack ms, MultiBufferSource buffer,
                                 int light, int overlay) {
        return 0.0F;
    }
}
