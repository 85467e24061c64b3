/*
 * Hooks MechanicalMixerRenderer.renderSafe twice. At its head, the persistent kinetic VBO cache
 * may cancel the whole mixer draw. Inside it, every SuperByteBuffer.renderInto call is wrapped so
 * the cache is offered that part with its pose stack and consumer. A part the cache draws is not
 * drawn again, and a declined part falls back to the original renderInto, so each part is drawn
 * once, by one path or the other.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.kineticmachine;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerRenderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

/**
 * Routes the mixer's cog, pole and head buffers through the persistent kinetic VBO cache; the
 * original draw runs only when the cache declines a part.
 */
@Mixin(MechanicalMixerRenderer.class)
public abstract class MechanicalMixerRendererVboMixin {
    /**
     * Skips the whole draw only where the cache says so (a shadow pass with machine shadows off).
     */
    @Inject(method = "renderSafe(Lcom/simibubi/create/content/kinetics/mixer/MechanicalMixerBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$skipMachine(MechanicalMixerBlockEntity blockEntity, float partialTicks, PoseStack poseStack,
                                    MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // This runs before any part is set up, so a cancel skips the cog, pole and head together.
        if (PersistentKineticVboCache.shouldSkipKineticMachineRender(blockEntity)) {
            ci.cancel();
        }
    }

    /**
     * Unlike the crafter, the mixer calls renderInto directly in renderSafe, so this wrap targets
     * renderSafe and catches each of its renderInto calls; require = 1 makes the mixin fail if
     * none is found.
     */
    @WrapOperation(method = "renderSafe(Lcom/simibubi/create/content/kinetics/mixer/MechanicalMixerBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
                    remap = false),
            require = 1, remap = false)
    private void stellar$renderCachedPart(SuperByteBuffer part, PoseStack poseStack, VertexConsumer consumer,
                                          Operation<Void> original,
                                          @Local(argsOnly = true) MechanicalMixerBlockEntity blockEntity) {
        // The mixer comes from renderSafe's arguments via @Local, so the cache sees the owning
        // block entity with each part; true means the part is already drawn.
        if (!PersistentKineticVboCache.renderKineticMachine(blockEntity, part, poseStack, consumer)) {
            // A declined part goes to the original renderInto with the same buffer, pose stack and
            // consumer.
            original.call(part, poseStack, consumer);
        }
    }
}
