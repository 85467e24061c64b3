// Stand-in for Create's ShadowRenderHelper (com.simibubi.create.foundation.render): the fake item shadow call; draws nothing.
package com.simibubi.create.foundation.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

public class ShadowRenderHelper {
    public static void renderShadow(PoseStack poseStack, MultiBufferSource buffer, float opacity, float radius) {
    }
}
