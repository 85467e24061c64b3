/*
 * Turns Create's shade-separating SuperByteBuffer into both a producer and a described source for
 * the persistent kinetic VBO cache. At the head of renderInto, the buffer and its template mesh go
 * to buildAndQueue with a fixed color, and the original rendering is cancelled when that returns
 * true. The KineticMachineVboSource methods read the shadowed color, sprite shift, overlay and
 * light fields so cache code can decide whether the geometry may come from a cached VBO. The three
 * attribute predicates loosen step by step: every buffer the stricter one accepts, the next one
 * accepts too.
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

/**
 * Capture ShadeSeparatingSuperByteBuffer kinetics into the persistent kinetic VBO cache.
 *
 * <p>Queues the buffer's immutable template mesh with a default color at the head of {@code renderInto}
 * and exposes the buffer's snapshotted color, overlay, and light state as a {@link KineticMachineVboSource}.</p>
 */
@Mixin(ShadeSeparatingSuperByteBuffer.class)
public abstract class ShadeSeparatingSuperByteBufferKineticVboMixin
        implements KineticMachineVboSource {
    @Shadow(remap = false) @Final private TemplateMesh template;
    @Shadow(remap = false) private float r;
    @Shadow(remap = false) private float g;
    @Shadow(remap = false) private float b;
    @Shadow(remap = false) private float a;
    @Shadow(remap = false) private SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;
    @Shadow(remap = false) private boolean hasCustomOverlay;
    @Shadow(remap = false) private int overlay;
    @Shadow(remap = false) private boolean hasCustomLight;
    @Shadow(remap = false) private int packedLight;
    @Shadow(remap = false) private boolean useLevelLight;

    @Inject(method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
            at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$buildPersistentWaterWheelVbo(PoseStack poseStack, VertexConsumer consumer,
                                                      CallbackInfo ci) {
        SuperByteBuffer buffer = (SuperByteBuffer) (Object) this;
        // -1 has all bits set, which as packed ARGB is opaque white. Instead of being baked in
        // here, the buffer's own color is reported through stellar$kineticMachineColor.
        if (PersistentKineticVboCache.buildAndQueue(buffer, this.template, -1, poseStack, consumer)) {
            ci.cancel();
        }
    }

    @Override public TemplateMesh stellar$kineticMachineTemplate() { return this.template; }

    @Override
    public boolean stellar$kineticMachineHasCacheableAttributes() {
        // Passes only with a cacheable color, no sprite shift, no custom overlay, and a custom
        // light that level light does not replace. Example: default color with a custom light
        // passes, while the same buffer with any custom overlay set fails.
        return KineticVboRenderStatePolicy.isCacheableColor(this.r, this.g, this.b, this.a)
                && this.spriteShiftFunc == null && !this.hasCustomOverlay
                && this.hasCustomLight && !this.useLevelLight;
    }

    /**
     * Like the cacheable-attributes check, but also accepts a custom overlay equal to
     * {@link OverlayTexture#NO_OVERLAY}.
     */
    @Override
    public boolean stellar$kineticMachineHasCacheableDefaultOverlayAttributes() {
        return KineticVboRenderStatePolicy.isCacheableColor(this.r, this.g, this.b, this.a)
                && this.spriteShiftFunc == null
                && (!this.hasCustomOverlay || this.overlay == OverlayTexture.NO_OVERLAY)
                && this.hasCustomLight && !this.useLevelLight;
    }

    // Same as the default-overlay check, without requiring a custom light.
    @Override
    public boolean stellar$kineticMachineHasStaticDefaultOverlayAttributes() {
        return KineticVboRenderStatePolicy.isCacheableColor(this.r, this.g, this.b, this.a)
                && this.spriteShiftFunc == null
                && (!this.hasCustomOverlay || this.overlay == OverlayTexture.NO_OVERLAY)
                && !this.useLevelLight;
    }

    @Override
    public int stellar$kineticMachineEffectiveLight() {
        // Yields 0 when no custom light is set, even if packedLight holds an earlier value; the
        // raw-light accessor below returns the field regardless.
        return this.hasCustomLight ? this.packedLight : 0;
    }

    @Override public int stellar$kineticMachinePackedLight() { return this.packedLight; }
    @Override public int stellar$kineticMachineColor() { return KineticVboRenderStatePolicy.packArgb(this.r, this.g, this.b, this.a); }
    /**
     * Uses exact float comparison, so a channel of 0.999f already counts as non-default.
     */
    @Override public boolean stellar$kineticMachineHasDefaultColor() { return this.r == 1f && this.g == 1f && this.b == 1f && this.a == 1f; }
}
