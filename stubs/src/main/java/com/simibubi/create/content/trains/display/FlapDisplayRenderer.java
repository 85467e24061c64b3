// Stand-in for Create's FlapDisplayRenderer (com.simibubi.create.content.trains.display): the method the display-board mixin names; draws nothing.
package com.simibubi.create.content.trains.display;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

public class FlapDisplayRenderer extends KineticBlockEntityRenderer<FlapDisplayBlockEntity> {
    /**
     * Only super runs here; Create also draws the controller's text.
     */
    @Override
    protected void renderSafe(FlapDisplayBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
                              int light, int overlay) {
        super.renderSafe(be, partialTicks, ms, buffer, light, overlay);
    }
}
