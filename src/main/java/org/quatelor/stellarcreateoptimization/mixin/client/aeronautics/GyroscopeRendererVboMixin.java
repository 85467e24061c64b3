package org.quatelor.stellarcreateoptimization.mixin.client.aeronautics;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.SuperByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticVboCache;

/**
 * Aeroworks gyroscope. The plugin applies this only when the renderer's renderSafe matches its
 * probed fingerprint with 2 renderInto calls; each buffer goes to the rigid-part VBO cache, and
 * the original draw runs only when the cache declines it.
 */
@Pseudo
@Mixin(targets = "com.mred231.aeroworks.content.gyroscope.GyroscopeRenderer")
public abstract class GyroscopeRendererVboMixin {
    @WrapOperation(
        method = "renderSafe(Lcom/mred231/aeroworks/content/gyroscope/GyroscopeBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
            remap = false
        ),
        require = 2,
        allow = 2,
        remap = false
    )
    private void stellar$renderCachedPart(
        SuperByteBuffer part,
        PoseStack poseStack,
        VertexConsumer consumer,
        Operation<Void> original,
        // The addon's block entity, captured from renderSafe's first argument.
        @Coerce Object blockEntity
    ) {
        if (!CopycatKineticVboCache.renderAeronauticsPart(blockEntity, part, poseStack, consumer)) {
            original.call(part, poseStack, consumer);
        }
    }
}
