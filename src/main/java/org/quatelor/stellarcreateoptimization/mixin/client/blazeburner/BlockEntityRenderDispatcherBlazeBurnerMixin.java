package org.quatelor.stellarcreateoptimization.mixin.client.blazeburner;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerVboCache;

/**
 * The burner renderer only sees Iris's block-entity wrapper; the direct VBO path needs the outer
 * buffer source the dispatcher was handed.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherBlazeBurnerMixin {

    @WrapMethod(
            method = "render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;)V",
            require = 1
    )
    private void stellar$exposeBufferSource(BlockEntity blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, Operation<Void> original) {
        // Restored in finally, so a nested dispatch hands the outer source back.
        MultiBufferSource previous = BlazeBurnerVboCache.captureDispatcherBufferSource(bufferSource);
        try {
            original.call(blockEntity, partialTick, poseStack, bufferSource);
        } finally {
            BlazeBurnerVboCache.restoreDispatcherBufferSource(previous);
        }
    }
}
