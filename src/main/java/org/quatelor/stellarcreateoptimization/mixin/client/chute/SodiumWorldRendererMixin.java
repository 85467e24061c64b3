/*
 * Sodium's block-entity pass is hooked at three points that run nested inside one call. The
 * wrapper around renderBlockEntities brackets the whole pass with beginFrame and endFrame. The
 * array each section returns from getCulledBlockEntities is replaced by
 * ChuteSodiumRenderCache.filter's result before Sodium loops over it. The static renderBlockEntity
 * head then sees each block entity that is left. For a chute, that head either cancels it as
 * behind the camera, or draws its items directly and cancels, or returns and lets Sodium dispatch
 * it. The filter and the per-entity hook therefore both run inside the frame the wrapper opened.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.chute;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteShaderFallbackRenderer;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteSodiumRenderCache;

/**
 * Sodium draws block entities section by section. This opens the chute frame state around that
 * pass, drops chutes whose items are drawn elsewhere from each section's list, and draws far chute
 * items directly. The plugin applies it only when all three targets have the probed signatures.
 */
@Mixin(value = SodiumWorldRenderer.class, remap = false)
public abstract class SodiumWorldRendererMixin {
    /**
     * WrapMethod replaces the whole body, so Sodium's pass runs only through original.call below.
     * require = 1 makes the mixin fail to apply, rather than skip silently, when the descriptor
     * does not match.
     */
    @WrapMethod(
            method = "renderBlockEntities(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/RenderBuffers;"
                    + "Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;FLnet/minecraft/client/renderer/MultiBufferSource$BufferSource;"
                    + "DDDLnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;"
                    + "Lnet/minecraft/client/player/LocalPlayer;Lcom/llamalad7/mixinextras/sugar/ref/LocalBooleanRef;)V",
            remap = false,
            require = 1
    )
    private void stellar$openChuteFrame(
            PoseStack poseStack,
            RenderBuffers renderBuffers,
            Long2ObjectMap<?> blockBreakingProgressions,
            float partialTick,
            MultiBufferSource.BufferSource bufferSource,
            double cameraX,
            double cameraY,
            double cameraZ,
            BlockEntityRenderDispatcher dispatcher,
            LocalPlayer player,
            LocalBooleanRef isGlowing,
            Operation<Void> original
    ) {
        // The camera and shader state are taken once for the whole pass; endFrame restores the
        // outer state even if a block entity throws.
        ChuteShaderFallbackRenderer.beginFrame(cameraX, cameraY, cameraZ);
        try {
            // Every argument is passed on unchanged, including the LocalBooleanRef, so the wrapped
            // pass behaves as if it had been called directly.
            original.call(poseStack, renderBuffers, blockBreakingProgressions, partialTick, bufferSource,
                    cameraX, cameraY, cameraZ, dispatcher, player, isGlowing);
        } finally {
            ChuteShaderFallbackRenderer.endFrame();
        }
    }

    /**
     * ModifyExpressionValue swaps the array that getCulledBlockEntities returns at its call sites
     * in the pass, so Sodium's loop iterates over the filtered array instead. require = 1 demands
     * at least one such call.
     */
    @ModifyExpressionValue(
            method = "renderBlockEntities(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/RenderBuffers;"
                    + "Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;FLnet/minecraft/client/renderer/MultiBufferSource$BufferSource;"
                    + "DDDLnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;"
                    + "Lnet/minecraft/client/player/LocalPlayer;Lcom/llamalad7/mixinextras/sugar/ref/LocalBooleanRef;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/RenderSection;getCulledBlockEntities()"
                            + "[Lnet/minecraft/world/level/block/entity/BlockEntity;"
            ),
            remap = false,
            require = 1
    )
    private BlockEntity[] stellar$filterSectionChutes(BlockEntity[] blockEntities) {
        // The returned array becomes the loop's array, so a chute left out of it reaches neither
        // renderBlockEntity nor the dispatcher in that section's loop.
        return ChuteSodiumRenderCache.filter(blockEntities);
    }

    /**
     * The handler is static because the target method is static. Cancelling at HEAD skips
     * everything Sodium does for this one block entity.
     */
    @Inject(
            method = "renderBlockEntity(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/RenderBuffers;"
                    + "Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;FLnet/minecraft/client/renderer/MultiBufferSource$BufferSource;"
                    + "DDDLnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;"
                    + "Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/client/player/LocalPlayer;"
                    + "Lcom/llamalad7/mixinextras/sugar/ref/LocalBooleanRef;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private static void stellar$renderChuteDirect(
            PoseStack poseStack,
            RenderBuffers renderBuffers,
            Long2ObjectMap<?> blockBreakingProgressions,
            float partialTick,
            MultiBufferSource.BufferSource bufferSource,
            double cameraX,
            double cameraY,
            double cameraZ,
            BlockEntityRenderDispatcher dispatcher,
            BlockEntity blockEntity,
            LocalPlayer player,
            LocalBooleanRef isGlowing,
            CallbackInfo ci
    ) {
        // Only exact chutes are ever judged behind the camera or drawn directly, so every other
        // block entity goes on without building a box.
        if (!(blockEntity instanceof ChuteBlockEntity chute)) {
            return;
        }
        // The chute's render bounding box is the region tested. A chute judged clearly behind is
        // dropped before any pose is pushed, so nothing needs popping on this path.
        if (ChuteShaderFallbackRenderer.isClearlyBehind(chute, chute.getRenderBoundingBox())) {
            // Cancelling skips Sodium's draw of this chute entirely, so neither the dispatcher nor
            // the direct path draws it this frame.
            ci.cancel();
            return;
        }

        // Same block-relative pose that Sodium sets up before the dispatcher draws.
        BlockPos pos = chute.getBlockPos();
        // The pose is pushed before translating so the shared PoseStack returns to the
        // section-level pose for the next block entity. The pop in finally keeps push and pop
        // balanced even if renderDirect throws.
        poseStack.pushPose();
        try {
            // Example: a chute at x = 100 seen from cameraX = 98.5 is translated by 1.5, which
            // puts the block origin where it sits relative to the camera.
            poseStack.translate(pos.getX() - cameraX, pos.getY() - cameraY, pos.getZ() - cameraZ);
            // The far sprite is the shader-pack fallback only, as ChuteShaderFallbackRenderer.render gates it.
            if (ChuteShaderFallbackRenderer.isExtendedItemOptimizationActive()
                    && ChuteShaderFallbackRenderer.renderDirect(chute, partialTick, poseStack, bufferSource)) {
                // The draw is cancelled only when renderDirect reports that it drew. A false
                // result, or an inactive optimization, falls through to Sodium's normal dispatch
                // after the pop.
                ci.cancel();
            }
        } finally {
            poseStack.popPose();
        }
    }
}
