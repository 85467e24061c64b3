/*
 * Reroutes the rendering of a SodiumByteBuffer-backed SuperByteBuffer into the persistent kinetic
 * VBO cache. At the head of renderInto, the buffer itself, its shadowed template mesh and packed
 * vertex color, the current PoseStack and the consumer go to
 * PersistentKineticVboCache.buildAndQueue. A true result cancels the target's own vertex emission,
 * and false lets it render as before. The target is resolved by name under @Pseudo, so nothing is
 * applied when that class is absent.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.waterwheel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

/**
 * Adapt Create Better FPS's optional SuperByteBuffer renderer to StellarCreateOptimization's cache.
 *
 * <p>Intercepts {@code renderInto} at its head and queues the buffer's template, vertex color, and
 * PoseStack transform; when queued, the original rendering is skipped.</p>
 */
@Pseudo
@Mixin(targets = "com.moepus.createbetterfps.renderer.SodiumByteBuffer")
public abstract class CreateBetterFpsWaterWheelMixin {
    @Shadow(remap = false) @Final private TemplateMesh template;
    @Shadow(remap = false) private int vertexColor;

    @Inject(method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    @Dynamic("CreateBetterFPS 1.1.4 optional @Pseudo target")
    private void stellar$buildPersistentWaterWheelVbo(PoseStack poseStack, VertexConsumer consumer, CallbackInfo ci) {
        // The cast goes through Object because the compiler sees the mixin type, while at runtime
        // this is the target instance, which extends SuperByteBuffer.
        SuperByteBuffer buffer = (SuperByteBuffer) (Object) this;
        // Only a successful queue cancels, so the same geometry is never both queued and written
        // to the consumer.
        if (PersistentKineticVboCache.buildAndQueue(buffer, this.template, this.vertexColor, poseStack, consumer)) {
            ci.cancel();
        }
    }
}
