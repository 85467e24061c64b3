/*
 * Lets steam engine rendering replace ShadeSeparatingSuperByteBuffer.renderInto with the shared
 * BlazeBurnerExtendedVertexCache static-vertex path. The shadowed fields expose the buffer's
 * private template mesh, transform stack, colour, overlay, light settings and sprite shift so they
 * can be handed to that cache. When the cache reports that it rendered, the original vertex loop
 * is cancelled.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.steamengine;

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
import org.quatelor.stellarcreateoptimization.client.steamengine.SteamEngineExtendedVertexScope;

@Mixin(value = ShadeSeparatingSuperByteBuffer.class, remap = false)
public abstract class ShadeSeparatingSuperByteBufferSteamEngineMixin {
    /**
     * Shadows bind to the target's private fields by name and type, so renaming a field in the
     * target breaks this mixin at load.
     */
    @Shadow @Final
    private TemplateMesh template;

    @Shadow @Final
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
    private int overlay;

    @Shadow
    private boolean hasCustomLight;

    @Shadow
    private int packedLight;

    @Shadow
    private boolean useLevelLight;

    @Inject(method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$writeSteamEngineExtendedVertices(PoseStack input, VertexConsumer consumer, CallbackInfo ci) {
        // Outside an active steam engine scope this hook does nothing, so other users of the
        // buffer keep the original path.
        if (!SteamEngineExtendedVertexScope.isActive()) {
            return;
        }

        // Casting through Object is needed because the mixin class is not a SuperByteBuffer at
        // compile time; at runtime this is the target instance.
        SuperByteBuffer sbb = (SuperByteBuffer) (Object) this;
        // On false the original renderInto runs as usual. The last argument is true only when no
        // sprite shift function is set.
        if (BlazeBurnerExtendedVertexCache.renderDefaultOverlayStaticIfPossible(
                sbb,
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
            ci.cancel();
        }
    }
}
