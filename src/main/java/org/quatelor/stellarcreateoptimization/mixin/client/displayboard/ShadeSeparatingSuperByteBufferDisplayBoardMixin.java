/*
 * Gives Create's shade-separating byte buffer two fast paths ahead of its own renderInto. The
 * buffer's shadowed mesh, transforms, color, light and overlay state go first to
 * DisplayBoardCogVboCache and then to BlazeBurnerExtendedVertexCache. The first cache that reports
 * it rendered cancels the original method; if neither does, the normal vertex writing runs.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.displayboard;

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
     * Injecting at the head with cancellable set lets either cache replace the whole method body
     * before any vertices are written.
     */
    @Inject(
        method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void stellar$writeDisplayBoardExtendedVertices(
        PoseStack input,
        VertexConsumer consumer,
        CallbackInfo ci
    ) {
        // The cast through Object is needed because this mixin class is not a SuperByteBuffer at
        // compile time. The last argument tells the cache whether a sprite shift is set, since the
        // function itself is not passed.
        if (DisplayBoardCogVboCache.renderIfPossible(
            (SuperByteBuffer) (Object) this,
            template,
            transforms,
            input,
            consumer,
            r,
            g,
            b,
            a,
            hasCustomOverlay,
            hasCustomLight,
            packedLight,
            useLevelLight,
            spriteShiftFunc == null
        )) {
            // Return after cancelling so the blaze burner path is never tried once the cog cache
            // has drawn the buffer.
            ci.cancel();
            return;
        }
        // Gets the same arguments as the cog cache, so both see identical color, light and overlay
        // state; a false result leaves renderInto to run normally.
        if (BlazeBurnerExtendedVertexCache.renderStaticIfPossible(
            (SuperByteBuffer) (Object) this,
            template,
            transforms,
            input,
            consumer,
            r,
            g,
            b,
            a,
            hasCustomOverlay,
            hasCustomLight,
            packedLight,
            useLevelLight,
            spriteShiftFunc == null
        )) {
            ci.cancel();
        }
    }
}
