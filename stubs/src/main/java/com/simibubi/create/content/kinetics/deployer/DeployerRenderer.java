// Stand-in for Create's DeployerRenderer (com.simibubi.create.content.kinetics.deployer): the members this project's mixins name; renders nothing.
package com.simibubi.create.content.kinetics.deployer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

public class DeployerRenderer extends SafeBlockEntityRenderer<DeployerBlockEntity> {
    @Override
    protected void renderSafe(DeployerBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }

    protected void renderComponents(DeployerBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay) {
    }
}
