/*
 * Hooks ArmRenderer.renderSafe at three points that run in order. At the head, an arm the render
 * bounds report for culling is cancelled before anything is drawn. Next, the superclass call that
 * draws the kinetic cog is wrapped in an extended-vertex scope, which is exited in a finally block
 * only if it was entered. Right after that call returns, the shared optimized renderer tries to
 * draw the arm parts and held item itself, and if it succeeds the rest of renderSafe is cancelled.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.mechanicalarm;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.mechanicalarm.MechanicalArmExtendedVertexScope;
import org.quatelor.stellarcreateoptimization.client.mechanicalarm.MechanicalArmOptimizedRenderer;
import org.quatelor.stellarcreateoptimization.client.mechanicalarm.MechanicalArmRenderBounds;

/**
 * Culls arms outside the frustum, scopes the cog draw for the bulk writer and the kinetic VBO, and
 * draws the arm itself from cached part poses.
 */
@Mixin(value = ArmRenderer.class, remap = false)
public abstract class ArmRendererMixin {
    /**
     * Created with the renderer, so one instance serves every arm this ArmRenderer draws.
     */
    @Unique
    private final MechanicalArmOptimizedRenderer stellar$optimizedRenderer = new MechanicalArmOptimizedRenderer();

    /**
     * This runs before the cog is drawn, so a culled arm skips both the cog and the arm.
     */
    @Inject(method = "renderSafe(Lcom/simibubi/create/content/kinetics/mechanicalArm/ArmBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$cullOutsideFrustum(ArmBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // When this is true, nothing of the arm is drawn this frame.
        if (MechanicalArmRenderBounds.shouldCull(be)) {
            ci.cancel();
        }
    }

    /**
     * Targets the call to KineticBlockEntityRenderer.renderSafe, the superclass draw of the cog,
     * inside ArmRenderer.renderSafe.
     */
    @WrapOperation(method = "renderSafe(Lcom/simibubi/create/content/kinetics/mechanicalArm/ArmBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntityRenderer;renderSafe(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
                    remap = false),
            require = 1, remap = false)
    private void stellar$renderCogInScope(ArmRenderer renderer, KineticBlockEntity be,
            float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay,
            Operation<Void> original) {
        // The cast back to ArmBlockEntity holds because this call sits in ArmRenderer.renderSafe,
        // whose block entity argument is an ArmBlockEntity.
        boolean entered = MechanicalArmExtendedVertexScope.enterCog((ArmBlockEntity) be);
        // The try/finally keeps the scope balanced even if the cog draw throws.
        try {
            // The cog is drawn by the original superclass call, now inside the scope when it was
            // entered.
            original.call(renderer, be, partialTicks, ms, buffer, light, overlay);
        } finally {
            // Exit only follows a successful enter, so a scope that declined this arm is never
            // unwound.
            if (entered) {
                MechanicalArmExtendedVertexScope.exitCog();
            }
        }
    }

    /**
     * After the cog, the cached-pose renderer draws the parts and the held item; false (subclasses)
     * leaves Create's own drawing.
     */
    @Inject(method = "renderSafe(Lcom/simibubi/create/content/kinetics/mechanicalArm/ArmBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntityRenderer;renderSafe(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
                    shift = At.Shift.AFTER, remap = false),
            cancellable = true, require = 1, remap = false)
    private void stellar$renderCachedPoses(ArmBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // Shift.AFTER places this after the cog call returns, so it runs only once the cog has
        // been drawn.
        if (stellar$optimizedRenderer.render(be, partialTicks, ms, buffer, light, overlay)) {
            // Cancelling here skips Create's own part and held-item drawing, so the arm is not
            // drawn twice.
            ci.cancel();
        }
    }
}
