/*
 * Hooks Create's chain conveyor renderer at five points. renderChains can be replaced entirely by
 * ChainConveyorOptimizedRenderer. Each renderPart span can be written by a direct vertex writer
 * or, when far, collapsed to one double-sided plane. shouldRenderOffScreen is turned off for plain
 * conveyors so they are frustum-culled. The wheel's renderInto call runs inside
 * ChainConveyorWheelExtendedVertexScope, and renderBox can skip single packages. The @Unique
 * helpers at the end build the far single-plane quads through the ordinary VertexConsumer.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.chainconveyor;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorPackage;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRenderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.chainconveyor.ChainConveyorOptimizedRenderer;
import org.quatelor.stellarcreateoptimization.client.chainconveyor.ChainConveyorRenderDataAccess;
import org.quatelor.stellarcreateoptimization.client.chainconveyor.ChainConveyorRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.chainconveyor.ChainConveyorSodiumVertexWriter;
import org.quatelor.stellarcreateoptimization.client.chainconveyor.ChainConveyorWheelExtendedVertexScope;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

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
        // A true result means the optimized renderer handled the chains, so Create's renderChains
        // body is skipped. On false, Create's method runs unchanged.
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
        // Under an Iris shader pack's main pass Create's own writer draws the span, as the config
        // promises.
        if (ChainConveyorRenderOptimization.useCreateChainRenderer()) {
            return;
        }
        // This is computed once, before the writer runs, so the direct writer and the fallback
        // quad path below agree on whether this span collapses to a single plane.
        boolean farSinglePlane = ChainConveyorRenderOptimization.useFarSinglePlane(far);
        // The direct writer is tried first. If it is disabled or returns false, control falls
        // through to either the single-plane fallback or Create's own renderPart.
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

        // Near spans, and far spans that are not collapsed, are left to Create's original body.
        if (!farSinglePlane) {
            return;
        }

        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        // A single vertical plane from y 0 to maxY is stretched between the corners (x0, z0) and
        // (x3, z3). The corners x1/z1 and x2/z2 are not used on this path.
        stellar$renderDoubleSidedQuad(matrix, pose, consumer, maxY, x0, z0, x3, z3, minU, maxU, minV, maxV, light1, light2);
        // Cancelling after the fallback keeps Create from also drawing the full span over the
        // plane.
        ci.cancel();
    }

    @ModifyReturnValue(
            method = "shouldRenderOffScreen(Lcom/simibubi/create/content/kinetics/chainConveyor/ChainConveyorBlockEntity;)Z",
            at = @At("RETURN"),
            remap = false,
            require = 1
    )
    private boolean stellar$enableBlockEntityFrustum(boolean original, ChainConveyorBlockEntity blockEntity) {
        // The compiled render bounds cover every span and hanging package, so a plain conveyor
        // that has them can be frustum-culled by its box. Otherwise Create's own answer stands.
        return original && !(StellarClientConfig.chainConveyorRender().enabled()
                && blockEntity.getClass() == ChainConveyorBlockEntity.class
                && blockEntity instanceof ChainConveyorRenderDataAccess);
    }

    @WrapOperation(
            method = "renderSafe(Lcom/simibubi/create/content/kinetics/chainConveyor/ChainConveyorBlockEntity;"
                    + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto("
                            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"
            ),
            remap = false,
            require = 1
    )
    private void stellar$scopeWheelVertices(
            SuperByteBuffer wheel,
            PoseStack poseStack,
            VertexConsumer consumer,
            Operation<Void> original,
            @Local(argsOnly = true) ChainConveyorBlockEntity blockEntity
    ) {
        // Only the wheel is drawn through renderInto in renderSafe itself. A refused enter (nested
        // or disabled) must not close a scope it did not open.
        boolean entered = ChainConveyorWheelExtendedVertexScope.enter(blockEntity);
        // The finally block closes the scope even if rendering the wheel throws, so a failure
        // cannot leave the scope open for later renders.
        try {
            original.call(wheel, poseStack, consumer);
        } finally {
            if (entered) {
                ChainConveyorWheelExtendedVertexScope.exit();
            }
        }
    }

    @Inject(
            method = "renderBox(Lcom/simibubi/create/content/kinetics/chainConveyor/ChainConveyorBlockEntity;"
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I"
                    + "Lnet/minecraft/core/BlockPos;"
                    + "Lcom/simibubi/create/content/kinetics/chainConveyor/ChainConveyorPackage;F)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void stellar$cullPackage(
            ChainConveyorBlockEntity blockEntity,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int overlay,
            BlockPos pos,
            ChainConveyorPackage box,
            float partialTicks,
            CallbackInfo ci
    ) {
        // shouldCullPackage decides for each package separately, using the partial tick. A
        // cancelled call draws nothing for that package, while other packages on the same conveyor
        // still go through renderBox.
        if (ChainConveyorRenderOptimization.shouldCullPackage(blockEntity, box, partialTicks)) {
            ci.cancel();
        }
    }

    /**
     * Draws the plane twice with its end points swapped. Swapping reverses the vertex winding, so
     * one of the two faces survives back-face culling from either side of the plane.
     */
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
        stellar$renderQuad(matrix, pose, consumer, maxY, minX, minZ, maxX, maxZ, minU, maxU, minV, maxV, light1, light2);
        stellar$renderQuad(matrix, pose, consumer, maxY, maxX, maxZ, minX, minZ, minU, maxU, minV, maxV, light1, light2);
    }

    /**
     * Emits four vertices in the order top-min, bottom-min, bottom-max, top-max. U runs from maxU
     * at the min end to minU at the max end, and V runs from minV at the top to maxV at the
     * bottom, which maps the whole texture region onto the plane.
     */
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
        // Top vertices take light2 and bottom vertices take light1, so the lighting can differ
        // between the two heights, matching the two light values renderPart receives.
        stellar$addVertex(matrix, pose, consumer, maxY, minX, minZ, maxU, minV, light2);
        stellar$addVertex(matrix, pose, consumer, 0f, minX, minZ, maxU, maxV, light1);
        stellar$addVertex(matrix, pose, consumer, 0f, maxX, maxZ, minU, maxV, light1);
        stellar$addVertex(matrix, pose, consumer, maxY, maxX, maxZ, minU, minV, light2);
    }

    /**
     * Every vertex is white and fully opaque, with no overlay and a normal of (0, 1, 0)
     * transformed by the pose, whatever way the plane actually faces. Position goes through the
     * pose matrix while the normal uses the pose itself.
     */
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
        consumer.addVertex(matrix, x, y, z)
                .setColor(1.0F, 1.0F, 1.0F, 1.0F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
