/*
 * Hooks Create's chute renderer in three places. renderSafe first offers the chute to
 * ChuteShaderFallbackRenderer and cancels the normal render when that call reports true.
 * renderItem runs inside a ChuteItemRenderScope root, so item renders nested beneath it can tell
 * which chute they belong to. shouldRender skips chutes whose item is drawn elsewhere or that hold
 * no item, and otherwise culls by distance from the camera.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.chute;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;
import com.simibubi.create.content.logistics.chute.ChuteRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteItemRenderScope;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteRenderOptimizationAccess;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteShaderFallbackRenderer;

@Mixin(ChuteRenderer.class)
public abstract class ChuteRendererMixin implements BlockEntityRenderer<ChuteBlockEntity> {

    @Inject(method = "renderSafe(Lcom/simibubi/create/content/logistics/chute/ChuteBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void stellar$renderShaderFallback(ChuteBlockEntity chute, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay, CallbackInfo ci) {
        // A false result leaves the original renderSafe to draw the chute as usual.
        if (ChuteShaderFallbackRenderer.render(chute, partialTick, poseStack, bufferSource, packedLight, packedOverlay)) {
            ci.cancel();
        }
    }

    @WrapMethod(
        method = "renderItem(Lcom/simibubi/create/content/logistics/chute/ChuteBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
        remap = false,
        require = 1
    )
    private static void stellar$scopeChuteItemInstances(
        ChuteBlockEntity chute,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        int packedOverlay,
        Operation<Void> original
    ) {
        // beginChute opens the root scope that the ItemRenderer wrappers check with hasRoot before
        // doing any chute-specific work.
        try {
            ChuteItemRenderScope.beginChute(chute);
            original.call(chute, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        } finally {
            // Closing the scope in finally keeps it from spilling into later, unrelated item
            // renders if the original call throws.
            ChuteItemRenderScope.endRoot();
        }
    }

    @Override
    public boolean shouldRender(ChuteBlockEntity chute, Vec3 cameraPos) {
        // Only plain ChuteBlockEntity instances are skipped by this flag. Subclasses always fall
        // through to the item and distance checks.
        if (chute.getClass() == ChuteBlockEntity.class
                && ((ChuteRenderOptimizationAccess) chute).stellar$isItemRenderHandled()) {
            return false;
        }

        if (chute.getItem().isEmpty()) {
            return false;
        }
        // Distances are taken from the block centre, hence the 0.5 offset. For example, a block at
        // x=10 and a camera at x=4.5 give xDistance 6.
        double xDistance = chute.getBlockPos().getX() + 0.5 - cameraPos.x;
        double yDistance = chute.getBlockPos().getY() + 0.5 - cameraPos.y;
        double zDistance = chute.getBlockPos().getZ() + 0.5 - cameraPos.z;
        double viewDistance = getViewDistance();
        // Squared lengths are compared to avoid a square root. With a view distance of 64, a chute
        // renders only while its squared distance is below 4096.
        return xDistance * xDistance + yDistance * yDistance + zDistance * zDistance < viewDistance * viewDistance;
    }
}
