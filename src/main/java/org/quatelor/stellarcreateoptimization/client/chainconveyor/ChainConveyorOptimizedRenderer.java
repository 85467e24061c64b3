/*
 * Takes over drawing of chain spans and guard models for entities whose class is exactly
 * ChainConveyorBlockEntity. render returns false to decline, and true once it has drawn or
 * deliberately skipped everything. It checks the config, the entity class, the render-data
 * interface, the shader-pack fallback and the level first. Then it turns the belt speed into a
 * looping animation phase and draws guards only when the level has no visualization support. Each
 * connection that ChainConveyorRenderOptimization marks visible goes to ChainConveyorSpanRenderer
 * with light from both ends.
 */
package org.quatelor.stellarcreateoptimization.client.chainconveyor;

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
     * Built once, so spans from every conveyor share one buffer for Create's chain texture.
     */
    private static final RenderType CHAIN_RENDER_TYPE =
        RenderTypes.chain(ChainConveyorRenderer.CHAIN_LOCATION);
    private static final RenderType GUARD_RENDER_TYPE =
        RenderType.cutoutMipped();

    private ChainConveyorOptimizedRenderer() {
    }

    public static boolean render(
        ChainConveyorBlockEntity blockEntity,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int light,
        int overlay
    ) {
        // The exact class comparison rejects subclasses, and the pattern binds the render-data
        // interface; any miss returns false.
        if (!StellarClientConfig.chainConveyorRender().enabled()
            || blockEntity.getClass() != ChainConveyorBlockEntity.class
            || !(blockEntity instanceof ChainConveyorRenderDataAccess renderData)) {
            return false;
        }
        // With a shader pack active outside its shadow pass, this declines so Create's renderer
        // draws the chain instead.
        if (ChainConveyorRenderOptimization.useCreateChainRenderer()) {
            return false;
        }

        Level level = blockEntity.getLevel();
        if (level == null) {
            return false;
        }

        boolean shadowPass = ChainConveyorRenderOptimization.isRenderingShadowPass();
        // A shadow distance of zero means the shadow pass draws nothing, yet the entity still
        // counts as handled.
        if (ChainConveyorRenderOptimization.shouldSkipShadowPass(shadowPass)) {
            return true;
        }

        ChainConveyorRenderConnection[] connections =
            renderData.stellar$getRenderConnections();
        // No spans means no guards either, since guards are drawn once per connection.
        if (connections.length == 0) {
            return true;
        }

        // Divides render time by ticks per full turn; for example, speed 32 gives 11.25 ticks, so
        // time 30 becomes about 2.667. Speed 0 divides by infinity and gives 0.
        float time = AnimationTickHolder.getRenderTime(level)
            / (360F / Math.abs(blockEntity.getSpeed()));
        time %= 1F;
        // Java's % keeps the dividend's sign, so a negative remainder is wrapped into [0, 1).
        if (time < 0F) {
            time += 1F;
        }
        // Shifts the phase into [-0.5, 0.5); in the speed-32 example, 0.667 becomes about 0.167.
        time -= 0.5F;

        boolean visualized = VisualizationManager.supportsVisualization(level);
        if (!visualized
            && ChainConveyorRenderOptimization.shouldRenderGuards(blockEntity, shadowPass)) {
            VertexConsumer guardConsumer = null;
            for (ChainConveyorRenderConnection connection : connections) {
                // The buffer is requested lazily, inside the loop, on the first connection.
                if (guardConsumer == null) {
                    guardConsumer = bufferSource.getBuffer(GUARD_RENDER_TYPE);
                }
                renderGuard(blockEntity, poseStack, guardConsumer, light, overlay, connection.yaw());
            }
        }

        // Span vertices are precompiled in block-local space, so only the current top pose is
        // needed.
        PoseStack.Pose pose = poseStack.last();
        VertexConsumer chainConsumer = null;
        for (ChainConveyorRenderConnection connection : connections) {
            if (!ChainConveyorRenderOptimization.shouldRender(connection, shadowPass)) {
                continue;
            }
            // Fetched only once some span passes culling, so a fully culled entity opens no chain
            // buffer.
            if (chainConsumer == null) {
                chainConsumer = bufferSource.getBuffer(CHAIN_RENDER_TYPE);
            }
            // Light at the target block is passed together with this block's light, one value per
            // span end.
            int targetLight = ChainConveyorRenderOptimization.getPackedLight(
                level,
                connection.targetPos()
            );
            // Reuses the distance that shouldRender just cached for this frame.
            boolean far = ChainConveyorRenderOptimization.isFar(connection);
            ChainConveyorSpanRenderer.render(
                pose,
                chainConsumer,
                time,
                connection,
                light,
                targetLight,
                far
            );
        }
        return true;
    }

    private static void renderGuard(
        ChainConveyorBlockEntity blockEntity,
        PoseStack poseStack,
        VertexConsumer consumer,
        int light,
        int overlay,
        float yaw
    ) {
        // Draws the cached guard partial for this block state, turned about the block centre by
        // the span's yaw.
        SuperByteBuffer guard = CachedBuffers.partial(
            AllPartialModels.CHAIN_CONVEYOR_GUARD,
            blockEntity.getBlockState()
        );
        guard.center();
        guard.rotateYDegrees(yaw);
        guard.uncenter();
        guard.light(light)
            .overlay(overlay)
            .renderInto(poseStack, consumer);
    }
}
