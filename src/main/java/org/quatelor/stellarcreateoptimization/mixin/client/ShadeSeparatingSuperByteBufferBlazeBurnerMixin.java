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
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerTemplateAccess;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerVboCache;

/**
 * Exposes the template to the blaze burner caches and diverts renderInto to those caches when one
 * accepts the buffer.
 */
@Mixin(ShadeSeparatingSuperByteBuffer.class)
public abstract class ShadeSeparatingSuperByteBufferBlazeBurnerMixin implements BlazeBurnerTemplateAccess {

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

    @Override
    public TemplateMesh stellar$getBlazeBurnerTemplate() {
        return this.template;
    }

    /**
     * The VBO cache is tried first, then the extended vertex cache. The original renderInto runs
     * only when both decline. The last argument is true only when no sprite shift function is set.
     */
    @Inject(
            method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void stellar$writeBakedBlazeBurnerExtendedVertices(
            PoseStack input,
            VertexConsumer consumer,
            CallbackInfo ci
    ) {
        // The cast goes through Object because the mixin class is not statically a
        // SuperByteBuffer. At runtime this is the target buffer.
        SuperByteBuffer self = (SuperByteBuffer) (Object) this;
        if (BlazeBurnerVboCache.renderIfPossible(
                self,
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
            // Returns so the second cache is not tried after the first has already drawn the
            // buffer, which would draw it twice.
            ci.cancel();
            return;
        }
        if (BlazeBurnerExtendedVertexCache.renderIfPossible(
                self,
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
