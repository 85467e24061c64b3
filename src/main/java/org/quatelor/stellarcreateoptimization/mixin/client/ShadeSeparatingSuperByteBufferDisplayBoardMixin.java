package org.quatelor.stellarcreateoptimization.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.ShadeSeparatingSuperByteBuffer;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerExtendedVertexCache;
import org.quatelor.stellarcreateoptimization.client.displayboard.iris.DisplayBoardCogVboCache;

/**
 * Adds its own HEAD handler to renderInto alongside other mixins on the same class. The first
 * handler to cancel makes the method return, so later handlers never see the call.
 */
@Mixin(ShadeSeparatingSuperByteBuffer.class)
public abstract class ShadeSeparatingSuperByteBufferDisplayBoardMixin {

    @Shadow(remap = false)
    @Final
    private TemplateMesh template;

    @Shadow(remap = false)
    @Final
    private PoseStack transforms;

    @Shadow(remap = false)
    private float r;

    @Shadow(remap = false)
    private float g;

    @Shadow(remap = false)
    private float b;

    @Shadow(remap = false)
    private float a;

    @Shadow(remap = false)
    private SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;

    @Shadow(remap = false)
    private boolean hasCustomOverlay;

    @Shadow(remap = false)
    private boolean hasCustomLight;

    @Shadow(remap = false)
    private int packedLight;

    @Shadow(remap = false)
    private boolean useLevelLight;

    /**
     * The display board cog VBO cache is tried first. The static variant of the blaze burner
     * extended cache is the fallback. The original vertex writing runs only when both decline.
     */
    @Inject(
            method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void stellar$writeDisplayBoardExtendedVertices(
            PoseStack input,
            VertexConsumer consumer,
            CallbackInfo ci
    ) {
        // The last argument is true only when no sprite shift function is set.
        if (DisplayBoardCogVboCache.renderIfPossible(
                (SuperByteBuffer) (Object) this,
                this.template,
                this.transforms,
                input,
                consumer,
                this.r,
                this.g,
                this.b,
                this.a,
                this.hasCustomOverlay,
                this.hasCustomLight,
                this.packedLight,
                this.useLevelLight,
                this.spriteShiftFunc == null
        )) {
            ci.cancel();
            // Returns so the fallback cache does not draw a buffer the cog cache already handled.
            return;
        }

        if (BlazeBurnerExtendedVertexCache.renderStaticIfPossible(
                (SuperByteBuffer) (Object) this,
                this.template,
                this.transforms,
                input,
                consumer,
                this.r,
                this.g,
                this.b,
                this.a,
                this.hasCustomOverlay,
                this.hasCustomLight,
                this.packedLight,
                this.useLevelLight,
                this.spriteShiftFunc == null
        )) {
            ci.cancel();
        }
    }
}
