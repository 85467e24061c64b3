package org.quatelor.stellarcreateoptimization.mixin.client.waterwheel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticMaterials;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticVboCache;
import org.quatelor.stellarcreateoptimization.client.millstone.MillstoneRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

/**
 * Entry of the persistent kinetic VBO path on Create's kinetic renderer. remap = false because
 * the target is a Create class, addressed by its own names.
 */
@Mixin(value = KineticBlockEntityRenderer.class, remap = false)
public abstract class KineticBlockEntityRendererVboMixin {
    /**
     * Whole-entity skips: distant millstones dropped by their LOD, and shaft shadows when shaft
     * shader shadows are off (shouldSkipShadow does not test the pass itself).
     */
    @Inject(method = "renderSafe(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$skipKineticRender(KineticBlockEntity be, float partialTicks, PoseStack ms,
                                           MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        if (MillstoneRenderOptimization.shouldSkip(be)
                || (BeltGeometryRenderBatch.isShadowPass() && ShaftRenderOptimization.shouldSkipShadow(be))) {
            ci.cancel();
        }
    }

    /**
     * Millstones reuse their render type; Copycats shafts and cogs pick the layer of their material.
     */
    @WrapOperation(method = "renderSafe(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntityRenderer;getRenderType(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/client/renderer/RenderType;"),
            require = 1, remap = false)
    private RenderType stellar$selectRenderType(KineticBlockEntityRenderer<?> renderer, KineticBlockEntity be,
                                                BlockState state, Operation<RenderType> original) {
        RenderType cached = MillstoneRenderOptimization.cachedRenderType(be, state);
        if (cached != null) {
            return cached;
        }
        RenderType type = CopycatKineticMaterials.selectShaftRenderType(renderer, be, state, original);
        MillstoneRenderOptimization.rememberRenderType(be, state, type);
        return type;
    }

    /**
     * Water wheels: a hit is queued with its exact rotation. On a miss the unrotated buffer is
     * rendered once inside the build session, so the renderInto hook packs it at identity (or
     * applies the exact rotation itself on fallback). Other machines whose part the cache drops
     * for this pass are skipped before any transform is applied.
     */
    @Inject(method = "renderRotatingBuffer(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/createmod/catnip/render/SuperByteBuffer;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;I)V",
            at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private static void stellar$renderPersistentKinetic(KineticBlockEntity be, SuperByteBuffer superBuffer, PoseStack ms,
                                                        VertexConsumer buffer, int light, CallbackInfo ci) {
        if (be instanceof WaterWheelBlockEntity) {
            try (PersistentKineticVboCache.BuildScope ignored = PersistentKineticVboCache.openBuildScope()) {
                if (PersistentKineticVboCache.renderOrBeginBuild(be, superBuffer, ms, buffer, light)) {
                    ci.cancel();
                    return;
                }
                if (PersistentKineticVboCache.isBuildingStaticEntry(be, superBuffer)) {
                    superBuffer.renderInto(ms, buffer);
                    PersistentKineticVboCache.finishBuild(be, superBuffer);
                    ci.cancel();
                }
            }
            return;
        }
        if (PersistentKineticVboCache.shouldSkipKineticMachineRender(be)) {
            ci.cancel();
        }
    }

    /**
     * The rotation is already in the buffer's transforms here, as both caches expect. Either cache
     * resets the buffer when it takes the draw.
     */
    @WrapOperation(method = "renderRotatingBuffer(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/createmod/catnip/render/SuperByteBuffer;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;I)V",
            at = @At(value = "INVOKE", target = "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"),
            require = 1, remap = false)
    private static void stellar$queueKineticMachine(SuperByteBuffer rotated, PoseStack ms, VertexConsumer buffer,
                                                    Operation<Void> original,
                                                    @Local(argsOnly = true) KineticBlockEntity be) {
        if (CopycatKineticVboCache.render(be, rotated, ms, buffer)
                || PersistentKineticVboCache.renderKineticMachine(be, rotated, ms, buffer)) {
            return;
        }
        original.call(rotated, ms, buffer);
    }
}
