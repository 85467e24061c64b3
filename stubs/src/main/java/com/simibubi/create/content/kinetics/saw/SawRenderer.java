// Stand-in for Create's SawRenderer (com.simibubi.create.content.kinetics.saw): the members this project's mixins name; renders nothing.
package com.simibubi.create.content.kinetics.saw;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * All three render methods draw nothing, while Create draws the blade, shaft and items.
 */
public class SawRenderer extends SafeBlockEntityRenderer<SawBlockEntity> {
    @Override
    protected void renderSafe(SawBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }

    protected void renderBlade(SawBlockEntity be, PoseStack ms, MultiBufferSource buffer, int light) {
    }

    protected void renderItems(SawBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
            int light, int overlay) {
    }
}
