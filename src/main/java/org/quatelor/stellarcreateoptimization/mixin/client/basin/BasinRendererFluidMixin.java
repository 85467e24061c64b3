package org.quatelor.stellarcreateoptimization.mixin.client.basin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.processing.basin.BasinRenderer;

import net.createmod.catnip.render.FluidRenderHelper;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.basin.BasinFluidVertexWriter;

/**
 * Draws the basin's fluid box straight into the Sodium or Iris buffer, 20 vertices in one push.
 */
@Mixin(value = BasinRenderer.class, remap = false)
public abstract class BasinRendererFluidMixin {

    /**
     * require = 0: the catnip call shape is not probed, so a different one leaves Create's own
     * drawing in place rather than failing the load.
     */
    @WrapOperation(
            method = "renderFluids(Lcom/simibubi/create/content/processing/basin/BasinBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)F",
            at = @At(value = "INVOKE",
                    target = "Lnet/createmod/catnip/render/FluidRenderHelper;renderFluidBox(Ljava/lang/Object;FFFFFFLnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/PoseStack;IZZ)V",
                    remap = false),
            require = 0,
            remap = false
    )
    private void stellar$writeFluidBox(FluidRenderHelper<?> renderer, Object fluid, float xMin, float yMin,
            float zMin, float xMax, float yMax, float zMax, MultiBufferSource buffer, PoseStack ms, int light,
            boolean renderBottom, boolean invertGasses, Operation<Void> original) {
        // The writer draws a FluidStack's five faces (no bottom) and never turns a gas upside down,
        // so other calls keep the original.
        if (!(fluid instanceof FluidStack stack) || renderBottom
                || stack.getFluid().getFluidType().isLighterThanAir()
                || !BasinFluidVertexWriter.render(stack, xMin, yMin, zMin, xMax, yMax, zMax, buffer, ms, light)) {
            original.call(renderer, fluid, xMin, yMin, zMin, xMax, yMax, zMax, buffer, ms, light, renderBottom,
                    invertGasses);
        }
    }
}
