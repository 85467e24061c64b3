/*
 * A Copycats renderer is targeted by class name, and @Pseudo lets the mixin be declared even
 * though that class may be absent. The shaft buffer is offered to CopycatKineticVboCache together
 * with the block entity taken from renderSafe's arguments through @Local(argsOnly = true).
 */
package org.quatelor.stellarcreateoptimization.mixin.client.copycat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.simpleRelays.BracketedKineticBlockEntity;

import net.createmod.catnip.render.SuperByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticVboCache;

/**
 * The plugin applies this only when renderSafe holds exactly one renderInto: the large copycat
 * cog's shaft. That buffer goes to the Copycats VBO cache; the original draw runs only when the
 * cache declines it.
 */
@Pseudo
@Mixin(targets = "com.copycatsplus.copycats.content.copycat.cogwheel.CopycatCogWheelRenderer")
public abstract class CopycatCogWheelRendererMixin {
    /**
     * allow = 1 makes the mixin fail if more than one renderInto matches, so no other buffer of
     * this renderer is routed to the shaft cache. require = 1 makes it fail if none matches.
     */
    @WrapOperation(
        method = "renderSafe(Lcom/simibubi/create/content/kinetics/simpleRelays/BracketedKineticBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
            remap = false
        ),
        require = 1,
        allow = 1,
        remap = false
    )
    private void stellar$renderCachedLargeCogShaft(
        SuperByteBuffer shaft,
        PoseStack poseStack,
        VertexConsumer consumer,
        Operation<Void> original,
        @Local(argsOnly = true) BracketedKineticBlockEntity blockEntity
    ) {
        // On true the cache has drawn the shaft and Create's draw is skipped. On false the
        // original renderInto runs with the same pose and consumer.
        if (!CopycatKineticVboCache.renderLargeCogShaft(blockEntity, shaft, poseStack, consumer)) {
            original.call(shaft, poseStack, consumer);
        }
    }
}
