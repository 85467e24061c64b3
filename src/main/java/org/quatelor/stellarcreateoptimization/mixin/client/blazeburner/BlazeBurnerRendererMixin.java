/*
 * Hooks Create's blaze burner renderer in two places. renderSafe can be cancelled at its head
 * during a shader shadow pass when the config turns burner shadows off, so no part of the burner
 * draws there. renderShared is wrapped so it enters the VBO cache scope and, for non-contraption
 * renders, the bulk writer scope. Inside those scopes the VBO cache may draw the static parts
 * itself; otherwise Create's renderShared runs within them. Both scopes are exited in finally, in
 * the reverse order of entry.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.blazeburner;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerExtendedVertexCache;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerVboCache;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

/**
 * Opens the blaze burner render scopes the VBO cache and the bulk writer wait for, and lets the
 * VBO cache queue the static head and rods directly.
 */
@Mixin(value = BlazeBurnerRenderer.class, remap = false)
public abstract class BlazeBurnerRendererMixin {

    @Inject(
            method = "renderSafe(Lcom/simibubi/create/content/processing/burner/BlazeBurnerBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void stellar$skipShaderShadow(BlazeBurnerBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource bufferSource, int light, int overlay, CallbackInfo ci) {
        // The shadow-pass check comes first, so the config is read only while a shader shadow pass
        // is running.
        if (ShadersModHelper.isRenderingShadowPass() && !StellarClientConfig.blazeBurner().renderShaderShadows()) {
            ci.cancel();
        }
    }

    /**
     * Contraption renders pass a model transform: the VBO cache refuses them, and the bulk writer
     * scope is left closed for them. Each exit runs only after its enter succeeded.
     */
    @WrapMethod(
            method = "renderShared(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/block/state/BlockState;Lcom/simibubi/create/content/processing/burner/BlazeBurnerBlock$HeatLevel;FFZZLdev/engine_room/flywheel/lib/model/baked/PartialModel;I)V",
            require = 1,
            remap = false
    )
    private static void stellar$renderThroughCaches(PoseStack ms, @Nullable PoseStack modelTransform,
            MultiBufferSource bufferSource, Level level, BlockState blockState, BlazeBurnerBlock.HeatLevel heatLevel,
            float animation, float horizontalAngle, boolean canDrawFlame, boolean drawGoggles,
            @Nullable PartialModel drawHat, int hashCode, Operation<Void> original) {
        boolean vboScope = BlazeBurnerVboCache.enterRender(modelTransform, level);
        // The && short-circuits, so enterBurnerRender is never called for a contraption render and
        // bulkScope stays false.
        boolean bulkScope = modelTransform == null && BlazeBurnerExtendedVertexCache.enterBurnerRender();
        try {
            // The direct path is tried only inside an open VBO scope. True means the cache queued
            // the head and rods itself.
            if (vboScope && BlazeBurnerVboCache.renderStaticPartsDirect(ms, level, blockState, heatLevel, animation,
                    horizontalAngle, canDrawFlame, drawGoggles, drawHat, hashCode)) {
                // This early return skips Create's renderShared entirely, while the finally block
                // still exits both scopes.
                return;
            }
            // In the fallback, Create draws every part itself, with whichever scopes were opened
            // still active for its buffer writes.
            original.call(ms, modelTransform, bufferSource, level, blockState, heatLevel, animation, horizontalAngle,
                    canDrawFlame, drawGoggles, drawHat, hashCode);
        } finally {
            // Exit order is the reverse of entry: the bulk scope closes first and the VBO scope
            // last.
            if (bulkScope) {
                BlazeBurnerExtendedVertexCache.exitBurnerRender();
            }
            if (vboScope) {
                BlazeBurnerVboCache.exitRender();
            }
        }
    }
}
