/*
 * Extends Create's shade-separating super byte buffer so that kinetic machine geometry can go
 * through PersistentKineticVboCache. At the start of renderInto the buffer is offered to the
 * cache, and if it is built and queued, normal vertex output is cancelled. The
 * KineticMachineVboSource methods give the cache the template mesh and read the buffer's colour,
 * sprite shift, overlay and light state. This lets it judge whether the render state can be
 * cached.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.waterwheel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.ShadeSeparatingSuperByteBuffer;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticMachineVboSource;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticVboRenderStatePolicy;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

@Mixin(ShadeSeparatingSuperByteBuffer.class)
public abstract class ShadeSeparatingSuperByteBufferWaterWheelMixin implements KineticMachineVboSource {

    /**
     * Shadowed private state of the target buffer, read by the cacheability checks and by the
     * light and colour accessors.
     */
    @Shadow(remap = false)
    @Final
    private TemplateMesh template;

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
    private int overlay;

    @Shadow(remap = false)
    private boolean hasCustomLight;

    @Shadow(remap = false)
    private int packedLight;

    @Shadow(remap = false)
    private boolean useLevelLight;

    @Inject(
            method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void stellar$buildPersistentWaterWheelVbo(
            PoseStack poseStack,
            VertexConsumer consumer,
            CallbackInfo ci
    ) {
        // The cast through Object is needed because, at compile time, the mixin class is not a
        // subtype of SuperByteBuffer.
        SuperByteBuffer buffer = (SuperByteBuffer) (Object) this;
        // When buildAndQueue returns true the geometry is drawn later from the queue, so
        // cancelling stops it from also being written to consumer. When it returns false, the
        // normal path runs.
        if (PersistentKineticVboCache.buildAndQueue(buffer, this.template, -1, poseStack, consumer)) {
            ci.cancel();
        }
    }

    @Override
    public TemplateMesh stellar$kineticMachineTemplate() {
        return this.template;
    }

    @Override
    public boolean stellar$kineticMachineHasCacheableAttributes() {
        // Strict form: the colour must pass the policy, there is no sprite shift and no custom
        // overlay, and an explicit packed light is set instead of level light.
        return KineticVboRenderStatePolicy.isCacheableColor(this.r, this.g, this.b, this.a)
                && this.spriteShiftFunc == null
                && !this.hasCustomOverlay
                && this.hasCustomLight
                && !this.useLevelLight;
    }

    @Override
    public boolean stellar$kineticMachineHasCacheableDefaultOverlayAttributes() {
        // Like the strict check, but also allows a custom overlay when it equals
        // OverlayTexture.NO_OVERLAY.
        return KineticVboRenderStatePolicy.isCacheableColor(this.r, this.g, this.b, this.a)
                && this.spriteShiftFunc == null
                && (!this.hasCustomOverlay || this.overlay == OverlayTexture.NO_OVERLAY)
                && this.hasCustomLight
                && !this.useLevelLight;
    }

    @Override
    public int stellar$kineticMachinePackedLight() {
        return this.packedLight;
    }

    @Override
    public int stellar$kineticMachineColor() {
        // Combines the four float channels into one ARGB int through the policy helper.
        return KineticVboRenderStatePolicy.packArgb(this.r, this.g, this.b, this.a);
    }
}
