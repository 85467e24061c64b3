package org.quatelor.stellarcreateoptimization.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.ChainConveyorOptimizedRenderer;
import org.quatelor.stellarcreateoptimization.client.ChainConveyorRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.ChainConveyorSodiumVertexWriter;

/**
 * Create's methods here are matched by their unmapped names, so remapping is off for the class and
 * each injector.
 */
@Mixin(value = ChainConveyorRenderer.class, remap = false)
public abstract class ChainConveyorRendererMixin {
    @Inject(
            method = "renderChains(Lcom/simibubi/create/content/kinetics/chainConveyor/ChainConveyorBlockEntity;"
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void stellar$renderCompiledChains(
            ChainConveyorBlockEntity blockEntity,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay,
            CallbackInfo ci
    ) {
        // When the compiled renderer reports it drew the chains, the original renderChains is
        // skipped. On false, Create's own path runs unchanged.
        if (ChainConveyorOptimizedRenderer.render(blockEntity, poseStack, bufferSource, light, overlay)) {
            ci.cancel();
        }
    }

    @Inject(
            method = "renderPart(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;"
                    + "FFFFFFFFFFFFFIIZ)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private static void stellar$writeChainVertices(
            PoseStack poseStack,
            VertexConsumer consumer,
            float maxY,
            float x0,
            float z0,
            float x1,
            float z1,
            float x2,
            float z2,
            float x3,
            float z3,
            float minU,
            float maxU,
            float minV,
            float maxV,
            int light1,
            int light2,
            boolean far,
            CallbackInfo ci
    ) {
        // This is computed before the direct writer because both the writer and the fallback below
        // depend on it.
        boolean farSinglePlane = ChainConveyorRenderOptimization.useFarSinglePlane(far);
        // The writer is tried only when enabled. If it returns false, control falls through to the
        // single-plane check rather than cancelling.
        if (ChainConveyorRenderOptimization.useDirectVertexWriter() && ChainConveyorSodiumVertexWriter.write(
                poseStack.last(),
                consumer,
                maxY,
                x0,
                z0,
                x1,
                z1,
                x2,
                z2,
                x3,
                z3,
                minU,
                maxU,
                minV,
                maxV,
                light1,
                light2,
                far,
                farSinglePlane
        )) {
            ci.cancel();
            return;
        }

        // When the full shape is wanted, the original renderPart body draws it, since nothing is
        // cancelled here.
        if (!farSinglePlane) {
            return;
        }

        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        // Only the outer corners (x0,z0) and (x3,z3) are used. The inner x1..z2 points are
        // dropped, giving one flat vertical plane.
        stellar$renderDoubleSidedQuad(matrix, pose, consumer, maxY, x0, z0, x3, z3, minU, maxU, minV, maxV, light1, light2);
        ci.cancel();
    }

    @ModifyReturnValue(
            method = "shouldRenderOffScreen(Lcom/simibubi/create/content/kinetics/chainConveyor/ChainConveyorBlockEntity;)Z",
            at = @At("RETURN"),
            remap = false,
            require = 1
    )
    private boolean stellar$enableBlockEntityFrustum(boolean original, ChainConveyorBlockEntity blockEntity) {
        // A block entity that can use the frustum is never forced off-screen. Otherwise Create's
        // own answer stands.
        return !ChainConveyorRenderOptimization.canUseBlockEntityFrustum(blockEntity) && original;
    }

    @Unique
    private static void stellar$renderDoubleSidedQuad(
            Matrix4f matrix,
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float maxY,
            float minX,
            float minZ,
            float maxX,
            float maxZ,
            float minU,
            float maxU,
            float minV,
            float maxV,
            int light1,
            int light2
    ) {
        // The second quad swaps the endpoints, which reverses the winding so the plane stays
        // visible from both sides under back-face culling.
        stellar$renderQuad(matrix, pose, consumer, maxY, minX, minZ, maxX, maxZ, minU, maxU, minV, maxV, light1, light2);
        stellar$renderQuad(matrix, pose, consumer, maxY, maxX, maxZ, minX, minZ, minU, maxU, minV, maxV, light1, light2);
    }

    @Unique
    private static void stellar$renderQuad(
            Matrix4f matrix,
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float maxY,
            float minX,
            float minZ,
            float maxX,
            float maxZ,
            float minU,
            float maxU,
            float minV,
            float maxV,
            int light1,
            int light2
    ) {
        // The winding runs top-min, bottom-min, bottom-max, top-max. U runs maxU to minU from the
        // min end to the max end, V runs minV at the top to maxV at the bottom, and light2 lights
        // the top while light1 lights the bottom.
        stellar$addVertex(matrix, pose, consumer, maxY, minX, minZ, maxU, minV, light2);
        stellar$addVertex(matrix, pose, consumer, 0f, minX, minZ, maxU, maxV, light1);
        stellar$addVertex(matrix, pose, consumer, 0f, maxX, maxZ, minU, maxV, light1);
        stellar$addVertex(matrix, pose, consumer, maxY, maxX, maxZ, minU, minV, light2);
    }

    @Unique
    private static void stellar$addVertex(
            Matrix4f matrix,
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float y,
            float x,
            float z,
            float u,
            float v,
            int light
    ) {
        // Vertices are untinted white with no overlay. The normal points straight up and is
        // transformed by the pose.
        consumer.addVertex(matrix, x, y, z)
                .setColor(1, 1, 1, 1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
