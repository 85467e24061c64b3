/*
 * Replaces Create's ShadeSeparatingSuperByteBuffer.renderInto with a bulk vertex write whenever
 * the writer accepts the buffer. At the head of the method, the injection collects the buffer's
 * shadowed template mesh, transforms, colour, overlay and light settings. It passes them, together
 * with the caller's pose stack and vertex consumer, to
 * ContraptionBulkVertexWriter.renderIfPossible. If that call returns true, the original method is
 * cancelled. Otherwise the original renders the buffer unchanged.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.aeronautics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.createmod.catnip.render.ShadeSeparatingSuperByteBuffer;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.minecraft.world.level.BlockAndTintGetter;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.aeronautics.ContraptionBulkVertexWriter;

@Mixin(ShadeSeparatingSuperByteBuffer.class)
public abstract class ShadeSeparatingSuperByteBufferContraptionMixin {
    /**
     * These shadows mirror the target's private render state; the handler only reads them, so the
     * buffer's configured transforms, colour and lighting stay as the caller left them.
     */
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
    @Nullable
    private SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;

    @Shadow(remap = false)
    private boolean hasCustomOverlay;

    @Shadow(remap = false)
    private boolean hasCustomLight;

    @Shadow(remap = false)
    private int packedLight;

    @Shadow(remap = false)
    private boolean useLevelLight;

    @Shadow(remap = false)
    @Nullable
    private BlockAndTintGetter levelWithLight;

    @Shadow(remap = false)
    @Nullable
    private Matrix4f lightTransform;

    @Inject(
        method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void stellar$writeContraptionExtendedVertices(PoseStack input, VertexConsumer consumer, CallbackInfo ci) {
        // The cast goes through Object because the compiler sees the mixin class, while at runtime
        // this is the ShadeSeparatingSuperByteBuffer instance.
        SuperByteBuffer buffer = (SuperByteBuffer) (Object) this;

        // The last argument is only whether a sprite shift function is set; the function itself is
        // never passed to the writer.
        if (ContraptionBulkVertexWriter.renderIfPossible(
            buffer,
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
            this.levelWithLight,
            this.lightTransform,
            this.spriteShiftFunc == null
        )) {
            // Cancelling stops the original body from writing the same vertices into the consumer
            // a second time.
            ci.cancel();
        }
    }
}
