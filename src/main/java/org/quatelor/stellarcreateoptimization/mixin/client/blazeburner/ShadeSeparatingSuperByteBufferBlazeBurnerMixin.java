/*
 * Lets blaze burner meshes drawn through a shade-separating super byte buffer be served from
 * caches instead of the normal per-vertex path. At the head of renderInto, the buffer's template,
 * transforms, colour, overlay and light settings go first to the VBO cache and then to the
 * extended vertex cache. The first cache that reports it rendered cancels the original method. The
 * template mesh is also exposed through BlazeBurnerTemplateAccess so other code can identify the
 * buffer's source mesh.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.blazeburner;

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

@Mixin(value = ShadeSeparatingSuperByteBuffer.class, remap = false)
public abstract class ShadeSeparatingSuperByteBufferBlazeBurnerMixin implements BlazeBurnerTemplateAccess {

    @Shadow
    @Final
    private TemplateMesh template;

    @Shadow
    @Final
    private PoseStack transforms;

    @Shadow
    private float r;

    @Shadow
    private float g;

    @Shadow
    private float b;

    @Shadow
    private float a;

    @Shadow
    private SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;

    @Shadow
    private boolean hasCustomOverlay;

    @Shadow
    private boolean hasCustomLight;

    @Shadow
    private int packedLight;

    @Shadow
    private boolean useLevelLight;

    @Override
    public TemplateMesh stellar$getBlazeBurnerTemplate() {
        // Returns the shadowed final template field itself, not a copy made here.
        return this.template;
    }

    @Inject(
            method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void stellarcreateoptimization$writeBakedBlazeBurnerExtendedVertices(
            PoseStack input,
            VertexConsumer consumer,
            CallbackInfo ci) {
        SuperByteBuffer self = (SuperByteBuffer) (Object) this;
        // The VBO path is tried first, and the extended vertex cache is used only when it
        // declines. The last argument tells each cache whether no sprite shift function is set.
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
                this.spriteShiftFunc == null)) {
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
            this.spriteShiftFunc == null)) {
            // When neither cache renders, the original renderInto runs unchanged, so any buffer
            // the caches cannot handle still draws.
            ci.cancel();
        }
    }
}
