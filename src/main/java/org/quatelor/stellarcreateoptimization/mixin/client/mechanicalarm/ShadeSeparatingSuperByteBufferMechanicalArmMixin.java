/*
 * Sends catnip's shade-separating buffer rendering through the blaze burner extended vertex cache,
 * but only while a mechanical arm vertex scope is active. The buffer's shadowed template,
 * transforms, colour, overlay and light settings are passed to the cache, which decides whether it
 * can write the vertices statically.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.mechanicalarm;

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
import org.quatelor.stellarcreateoptimization.client.mechanicalarm.MechanicalArmExtendedVertexScope;

@Mixin(value = ShadeSeparatingSuperByteBuffer.class, remap = false)
public abstract class ShadeSeparatingSuperByteBufferMechanicalArmMixin {
    @Shadow @Final private TemplateMesh template;
    @Shadow @Final private PoseStack transforms;
    @Shadow private float r;
    @Shadow private float g;
    @Shadow private float b;
    @Shadow private float a;
    @Shadow private SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;
    @Shadow private boolean hasCustomOverlay;
    @Shadow private int overlay;
    @Shadow private boolean hasCustomLight;
    @Shadow private int packedLight;
    @Shadow private boolean useLevelLight;

    @Inject(method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void stellar$writeMechanicalArmExtendedVertices(PoseStack input, VertexConsumer consumer, CallbackInfo ci) {
        // Outside the scope the method returns without cancelling, so the original renderInto runs
        // unchanged.
        if (!MechanicalArmExtendedVertexScope.isActive()) {
            return;
        }
        var buffer = (SuperByteBuffer) (Object) this;
        if (BlazeBurnerExtendedVertexCache.renderDefaultOverlayStaticIfPossible(
                buffer,
                template,
                transforms,
                input,
                consumer,
                r,
                g,
                b,
                a,
                hasCustomOverlay,
                overlay,
                hasCustomLight,
                packedLight,
                useLevelLight,
                spriteShiftFunc == null
        )) {
            // Cancelled only when the cache reports that it rendered; a false result falls through
            // to the original vertex writing.
            ci.cancel();
        }
    }
}
