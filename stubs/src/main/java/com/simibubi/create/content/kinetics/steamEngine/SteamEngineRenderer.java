// Stand-in for Create's SteamEngineRenderer (com.simibubi.create.content.kinetics.steamEngine): the members this project's mixins name; renders nothing.
package com.simibubi.create.content.kinetics.steamEngine;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

public class SteamEngineRenderer extends SafeBlockEntityRenderer<SteamEngineBlockEntity> {
    @Override
    protected void renderSafe(SteamEngineBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }
}
