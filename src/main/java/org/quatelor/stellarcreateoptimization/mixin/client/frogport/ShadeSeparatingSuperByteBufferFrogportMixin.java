/*
 * Intercepts ShadeSeparatingSuperByteBuffer.renderInto at its head and hands the buffer's template
 * mesh, transform stack, colour, overlay, light and sprite-shift state to two frogport writers in
 * turn. The VBO cache is tried first, and if it draws the part the original vertex loop is
 * cancelled. Otherwise, and only when the extended vertex writer option is on, the affine writer
 * gets the same state and cancels the loop if it draws. When neither takes the part, renderInto
 * runs its own loop as usual.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.frogport;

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
import org.quatelor.stellarcreateoptimization.client.frogport.FrogportAffineExtendedVertexCache;
import org.quatelor.stellarcreateoptimization.client.frogport.FrogportVboCache;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

/**
 * Frogport body and head go to the persistent VBO cache; the tongue goes to the affine bulk writer
 * when its option is on. Both do nothing outside the frogport renderer scope.
 */
@Mixin(value = ShadeSeparatingSuperByteBuffer.class, remap = false)
public abstract class ShadeSeparatingSuperByteBufferFrogportMixin {
    /**
     * Shadowed render state of this buffer; each writer receives all of it so it can emit what the
     * original loop would.
     */
    @Shadow @Final private TemplateMesh template;
    @Shadow @Final private PoseStack transforms;
    @Shadow private float r;
    @Shadow private float g;
    @Shadow private float b;
    @Shadow private float a;
    /**
     * Only whether this is null is passed on, as the last argument to each writer.
     */
    @Shadow private SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;
    /**
     * Each custom flag is passed alongside its value (overlay, packedLight), so the writers get
     * both.
     */
    @Shadow private boolean hasCustomOverlay;
    @Shadow private int overlay;
    @Shadow private boolean hasCustomLight;
    @Shadow private int packedLight;
    @Shadow private boolean useLevelLight;

    @Inject(method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
            at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$writeFrogportParts(PoseStack input, VertexConsumer consumer, CallbackInfo ci) {
        // The double cast reaches the mixin target as its real type; both writers take it as a
        // SuperByteBuffer.
        SuperByteBuffer self = (SuperByteBuffer) (Object) this;
        if (FrogportVboCache.renderIfPossible(self, template, transforms, input, consumer, r, g, b, a,
                hasCustomOverlay, overlay, hasCustomLight, packedLight, useLevelLight, spriteShiftFunc == null)) {
            ci.cancel();
            // Returning here keeps the affine writer from drawing the same part a second time.
            return;
        }
        // The option is checked first, so with it off the affine writer is never called and the
        // original loop runs.
        if (StellarClientConfig.frogport().extendedVertexWriter()
                && FrogportAffineExtendedVertexCache.renderIfPossible(self, template, transforms, input, consumer,
                        r, g, b, a, hasCustomOverlay, overlay, hasCustomLight, packedLight, useLevelLight,
                        spriteShiftFunc == null)) {
            ci.cancel();
        }
    }
}
