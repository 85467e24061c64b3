/*
 * Wraps the SuperByteBuffer.renderInto calls inside Create's SpoutRenderer.renderSafe. No ordinal
 * is given, so every matching call in that method is wrapped, and each part buffer reaches
 * PersistentKineticVboCache.renderSpoutPart together with the spout block entity, taken from
 * renderSafe's arguments via @Local.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.spout;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;
import com.simibubi.create.content.fluids.spout.SpoutRenderer;

import net.createmod.catnip.render.SuperByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

/**
 * Hands each spout part buffer to the persistent kinetic VBO cache; the original draw runs only
 * when the cache declines it.
 */
@Mixin(SpoutRenderer.class)
public abstract class SpoutRendererVboMixin {
    /**
     * require = 1 asks for at least one wrapped call site and fails mixin application otherwise;
     * remap = false because the target and its owner are addressed by Create's and catnip's own
     * names.
     */
    @WrapOperation(method = "renderSafe(Lcom/simibubi/create/content/fluids/spout/SpoutBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
                    remap = false),
            require = 1, remap = false)
    private void stellar$renderCachedSpoutPart(SuperByteBuffer buffer, PoseStack poseStack, VertexConsumer consumer,
                                               Operation<Void> original,
                                               @Local(argsOnly = true) SpoutBlockEntity blockEntity) {
        if (!PersistentKineticVboCache.renderSpoutPart(blockEntity, buffer, poseStack, consumer)) {
            // The same buffer, pose stack and consumer go through unchanged, so the fallback
            // matches Create's own draw.
            original.call(buffer, poseStack, consumer);
        }
    }
}
