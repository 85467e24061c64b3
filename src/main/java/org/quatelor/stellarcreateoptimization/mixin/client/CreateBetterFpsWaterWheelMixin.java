/*
 * Lets WaterWheelVboCache take over renderInto for CreateBetterFPS' Sodium byte buffer. At the
 * head of each call, the buffer, its template mesh, its tint and the call's arguments are offered
 * to the cache. The normal vertex output is skipped only when the cache reports it built and
 * queued the geometry.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.waterwheel.WaterWheelVboCache;

@Pseudo
@Mixin(targets = "com.moepus.createbetterfps.renderer.SodiumByteBuffer")
public abstract class CreateBetterFpsWaterWheelMixin {
    @Shadow(remap = false) @Final private TemplateMesh template;
    @Shadow(remap = false) private int vertexColor;

    @Inject(method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lcom/mojang/blaze3d/vertex/VertexConsumer;)V", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void stellar$buildPersistentWaterWheelVbo(
            PoseStack transforms, VertexConsumer consumer, CallbackInfo ci) {
        // When buildAndQueue returns false, renderInto continues unchanged.
        if (WaterWheelVboCache.buildAndQueue((SuperByteBuffer) (Object) this,
                template, vertexColor, transforms, consumer)) {
            ci.cancel();
        }
    }
}
