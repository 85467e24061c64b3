// Stand-in for Catnip's ShadowRenderHelper (net.createmod.catnip.render): the fake item shadow call; draws nothing.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

public class ShadowRenderHelper {
    public static void renderShadow(PoseStack poseStack, MultiBufferSource buffer, float opacity, float radius) {
    }
}
