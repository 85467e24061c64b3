/*
 * Wraps the renderInto call that Create's SawRenderer.renderBlade makes on the blade's
 * SuperByteBuffer, and takes the saw block entity from renderBlade's own arguments with @Local, so
 * that PersistentKineticVboCache.renderSawBlade can tell which saw the buffer belongs to.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.saw;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawRenderer;

import net.createmod.catnip.render.SuperByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

/**
 * Hands the blade buffer to the persistent kinetic VBO cache; the original draw runs only when
 * the cache declines it.
 */
@Mixin(SawRenderer.class)
public abstract class SawRendererVboMixin {
    /**
     * require = 1 makes Mixin report an error at load if no matching renderInto call is found,
     * instead of leaving the blade unhooked without notice; remap = false keeps Create's and
     * catnip's names as written.
     */
    @WrapOperation(method = "renderBlade(Lcom/simibubi/create/content/kinetics/saw/SawBlockEntity;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
                    remap = false),
            require = 1, remap = false)
    private void stellar$renderCachedBlade(SuperByteBuffer buffer, PoseStack poseStack, VertexConsumer consumer,
                                           Operation<Void> original,
                                           @Local(argsOnly = true) SawBlockEntity blockEntity) {
        // A true result means the cache has consumed this buffer, so nothing is written to the
        // consumer here.
        if (!PersistentKineticVboCache.renderSawBlade(blockEntity, buffer, poseStack, consumer)) {
            original.call(buffer, poseStack, consumer);
        }
    }
}
