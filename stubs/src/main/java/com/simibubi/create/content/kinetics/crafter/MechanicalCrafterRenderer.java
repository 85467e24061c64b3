// Stand-in for Create's MechanicalCrafterRenderer (com.simibubi.create.content.kinetics.crafter): the members this project's mixins name; renders nothing.
package com.simibubi.create.content.kinetics.crafter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

public class MechanicalCrafterRenderer extends SafeBlockEntityRenderer<MechanicalCrafterBlockEntity> {
    @Override
    protected void renderSafe(MechanicalCrafterBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }

    private void renderFast(MechanicalCrafterBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light) {
    }
}
