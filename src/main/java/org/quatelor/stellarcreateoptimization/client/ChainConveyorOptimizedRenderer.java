/*
 * Draws a chain conveyor's guards and chain spans from precompiled connection data. It returns
 * true when it has handled the block entity and false when the caller's own rendering should run
 * instead. It takes over only for the exact ChainConveyorBlockEntity class, and only when that
 * object implements ChainConveyorRenderDataAccess, the feature is enabled and a level is present.
 * Guards are drawn here only when the level does not support visualization. Chain spans are drawn
 * for each connection that passes ChainConveyorRenderOptimization.shouldRender, through
 * ChainConveyorSpanRenderer, with a shared animation phase, both endpoint lights and a near/far
 * flag.
 */
package org.quatelor.stellarcreateoptimization.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRenderer;
import com.simibubi.create.foundation.render.RenderTypes;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.Level;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class ChainConveyorOptimizedRenderer {

    /**
     * Both render types are resolved once and reused on every call.
     */
    private static final RenderType CHAIN_RENDER_TYPE =
            RenderTypes.chain(ChainConveyorRenderer.CHAIN_LOCATION);
    private static final RenderType GUARD_RENDER_TYPE = RenderType.cutoutMipped();

    private ChainConveyorOptimizedRenderer() {
    }

    public static boolean render(
            ChainConveyorBlockEntity blockEntity,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay) {
        // The exact class comparison rejects subclasses, so they fall back to the caller's
        // rendering along with disabled or non-implementing cases.
        if (!StellarClientConfig.chainConveyorRender().enabled()
                || blockEntity.getClass() != ChainConveyorBlockEntity.class
                || !(blockEntity instanceof ChainConveyorRenderDataAccess renderData)) {
            return false;
        }

        Level level = blockEntity.getLevel();
        if (level == null) {
            return false;
        }

        boolean shadowPass = ChainConveyorRenderOptimization.isRenderingShadowPass();
        // A skipped shadow pass still returns true, so the caller treats the block entity as
        // handled and nothing is drawn for it in that pass.
        if (ChainConveyorRenderOptimization.shouldSkipShadowPass(shadowPass)) {
            return true;
        }

        ChainConveyorRenderConnection[] connections = renderData.stellar$getRenderConnections();
        // With no connections there is nothing to draw, but the block entity still counts as
        // handled.
        if (connections.length == 0) {
            return true;
        }

        // Render time is divided by the ticks one revolution takes at the current speed, so one
        // unit is one full cycle. For example, speed 32 gives 360 / 32 = 11.25 ticks, and render
        // time 30 gives 2.667. At speed zero the divisor is infinite, so time becomes 0.
        float time = AnimationTickHolder.getRenderTime(level)
                / (360.0F / Math.abs(blockEntity.getSpeed()));
        // Only the fractional part is kept. The % operator keeps the sign of its operand, so a
        // negative remainder is shifted up into [0, 1). The 2.667 example becomes 0.667.
        time %= 1.0F;
        if (time < 0.0F) {
            time += 1.0F;
        }
        // The phase is centred into [-0.5, 0.5); the example gives about 0.167.
        float animation = time - 0.5F;
        boolean visualized = VisualizationManager.supportsVisualization(level);
        // The guard buffer is requested lazily, so no buffer is fetched when no connection passes
        // shouldRender.
        if (!visualized) {
            VertexConsumer guardConsumer = null;
            for (ChainConveyorRenderConnection connection : connections) {
                if (ChainConveyorRenderOptimization.shouldRender(connection, shadowPass)) {
                    if (guardConsumer == null) {
                        guardConsumer = bufferSource.getBuffer(GUARD_RENDER_TYPE);
                    }
                    renderGuard(blockEntity, poseStack, guardConsumer, light, overlay,
                            connection.yaw());
                }
            }
        }

        // The current pose is read once and shared by every span, because the spans' vertices are
        // already in block-local space.
        PoseStack.Pose pose = poseStack.last();
        VertexConsumer chainConsumer = null;
        for (ChainConveyorRenderConnection connection : connections) {
            if (ChainConveyorRenderOptimization.shouldRender(connection, shadowPass)) {
                if (chainConsumer == null) {
                    chainConsumer = bufferSource.getBuffer(CHAIN_RENDER_TYPE);
                }
                // The far end's light is looked up at the target block, while the near end uses
                // the light passed in for this block.
                int targetLight = ChainConveyorRenderOptimization.getPackedLight(
                        level, connection.targetPos());
                boolean far = ChainConveyorRenderOptimization.isFar(connection);
                ChainConveyorSpanRenderer.render(
                        pose, chainConsumer, animation, connection, light, targetLight, far);
            }
        }

        return true;
    }

    /**
     * Fetches the cached guard partial for this block state, turns it by the connection's yaw
     * about the block centre, and writes it with the given light and overlay.
     */
    private static void renderGuard(
            ChainConveyorBlockEntity blockEntity,
            PoseStack poseStack,
            VertexConsumer consumer,
            int light,
            int overlay,
            float yaw) {
        SuperByteBuffer guard = CachedBuffers.partial(
                AllPartialModels.CHAIN_CONVEYOR_GUARD,
                blockEntity.getBlockState());
        // Centring before the rotation and uncentring after it makes the yaw turn about the
        // block's centre rather than its corner.
        guard.center();
        guard.rotateYDegrees(yaw);
        guard.uncenter();
        guard.light(light).overlay(overlay).renderInto(poseStack, consumer);
    }
}
