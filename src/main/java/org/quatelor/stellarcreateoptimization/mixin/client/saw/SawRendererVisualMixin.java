package org.quatelor.stellarcreateoptimization.mixin.client.saw;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.saw.SawBladeVisualOwnership;

/**
 * The renderer side of the blade visual: while a visual owns the saw, Create's own blade draw is
 * skipped, so the blade is not drawn twice.
 */
@Mixin(SawRenderer.class)
public abstract class SawRendererVisualMixin {
    @Inject(method = "renderBlade(Lcom/simibubi/create/content/kinetics/saw/SawBlockEntity;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$skipOwnedBlade(SawBlockEntity blockEntity, PoseStack poseStack,
                                        MultiBufferSource buffer, int light, CallbackInfo ci) {
        if (SawBladeVisualOwnership.shouldCancelOriginal(blockEntity)) {
            ci.cancel();
        }
    }
}
