// Stand-in for Catnip's FluidRenderHelper (net.createmod.catnip.render): called members only; draws nothing.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Gives null here; Catnip returns a consumer taken from the buffer.
 */
public final class FluidRenderHelper<T> {
    public static VertexConsumer getFluidBuilder(MultiBufferSource buffer) {
        return null;
    }

    public void renderFluidBox(T fluid, float xMin, float yMin, float zMin, float xMax, float yMax,
                               float zMax, MultiBufferSource buffer, PoseStack ms, int light, boolean renderBottom,
                               boolean invertGasses) {
    }
}
