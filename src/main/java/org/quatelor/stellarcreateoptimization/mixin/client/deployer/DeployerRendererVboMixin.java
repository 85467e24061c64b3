/*
 * Each renderInto call in the deployer's renderComponents is wrapped, and its buffer, pose and
 * consumer are passed to PersistentKineticVboCache. The DeployerBlockEntity is read from
 * renderComponents' arguments. This is the same cache entry point the large cogwheel shaft uses.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.deployer;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;
import com.simibubi.create.content.kinetics.deployer.DeployerRenderer;

import net.createmod.catnip.render.SuperByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

/**
 * Hands the deployer's pole and hand buffers to the persistent kinetic VBO cache; the original
 * draw runs only when the cache declines it.
 */
@Mixin(DeployerRenderer.class)
public abstract class DeployerRendererVboMixin {
    /**
     * With no ordinal or allow limit, every renderInto call in renderComponents goes through this
     * wrapper, so the cache sees each deployer buffer in drawing order. require = 1 fails the
     * mixin when none matches.
     */
    @WrapOperation(method = "renderComponents(Lcom/simibubi/create/content/kinetics/deployer/DeployerBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
                    remap = false),
            require = 1, remap = false)
    private void stellar$renderCachedDeployerPart(SuperByteBuffer buffer, PoseStack poseStack, VertexConsumer consumer,
                                                  Operation<Void> original,
                                                  @Local(argsOnly = true) DeployerBlockEntity blockEntity) {
        // The poseStack still holds the transform Create set up for this part, so the cache gets
        // the same placement the original draw would have used.
        if (!PersistentKineticVboCache.renderKineticMachine(blockEntity, buffer, poseStack, consumer)) {
            original.call(buffer, poseStack, consumer);
        }
    }
}
