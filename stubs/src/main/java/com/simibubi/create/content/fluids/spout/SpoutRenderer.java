// Stand-in for Create's SpoutRenderer (com.simibubi.create.content.fluids.spout): the members this project's mixins name; renders nothing.
package com.simibubi.create.content.fluids.spout;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

public class SpoutRenderer extends SafeBlockEntityRenderer<SpoutBlockEntity> {
    @Override
    protected void renderSafe(SpoutBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }
}
