/*
 * The putBulkData call in ModelBlockRenderer.putQuadData is intercepted so that
 * BreakingTextureCache can write a crack quad from only the pose, quad, lightmap and overlay. The
 * per-vertex brightness, colour and readAlpha are used only by the original write, which runs when
 * the cache returns false.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.crack;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.crack.BreakingTextureCache;

/**
 * BlockRenderDispatcher.renderBreakingTexture tesselates the block into the decal consumer; each
 * quad the renderer keeps, with its tint and light already worked out, reaches this call.
 */
@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockRendererBreakingTextureMixin {
    /**
     * Every putBulkData call inside putQuadData is wrapped, not only those made for breaking
     * textures, so BreakingTextureCache.render decides by itself which quads it takes.
     */
    @WrapOperation(method = "putQuadData",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;putBulkData(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;Lnet/minecraft/client/renderer/block/model/BakedQuad;[FFFFF[IIZ)V"))
    private void stellar$writeCachedCrackQuad(VertexConsumer consumer, PoseStack.Pose pose, BakedQuad quad,
                                              float[] brightness, float red, float green, float blue, float alpha,
                                              int[] lightmap, int packedOverlay, boolean readAlpha,
                                              Operation<Void> original) {
        // A true return means the cache wrote the quad into the consumer, so the original write is
        // skipped to avoid a duplicate quad.
        if (!BreakingTextureCache.render(consumer, pose, quad, lightmap, packedOverlay)) {
            original.call(consumer, pose, quad, brightness, red, green, blue, alpha, lightmap, packedOverlay, readAlpha);
        }
    }
}
