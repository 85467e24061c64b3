/*
 * Skips a long chain conveyor render from an optional compat mod when the conveyor carries no
 * packages and the shared chain conveyor culling check says it can be culled. The hook sits at the
 * head of the renderer's static renderSafe, so cancelling it skips the whole draw for that call.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.compat.c6c;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.chainconveyor.ChainConveyorRenderOptimization;

@Pseudo
@Mixin(targets = "org.huahua.pr.Content.Compact.Create.LongChainConveyorRenderer")
public abstract class LongChainConveyorRendererMixin {
    /**
     * require = 1 makes application fail if this injection point cannot be found in the renderer
     * class.
     */
    @Dynamic("C6C 1.2.6.0 optional @Pseudo target")
    @Inject(
            method = "renderSafe(Lcom/simibubi/create/content/kinetics/chainConveyor/ChainConveyorBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private static void stellar$cullCompleteConveyor(ChainConveyorBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay, CallbackInfo ci) {
        // Skip rendering only when no packages are on the conveyor and it is culled
        if (blockEntity.getLoopingPackages().isEmpty()
                && blockEntity.getTravellingPackages().isEmpty()
                && ChainConveyorRenderOptimization.shouldCullBlockEntity(blockEntity)) {
            // Package checks run first, so the cull check is reached only for empty conveyors, and
            // a conveyor with any looping or travelling package always renders.
            ci.cancel();
        }
    }
}
