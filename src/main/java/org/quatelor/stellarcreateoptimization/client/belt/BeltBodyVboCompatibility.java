/*
 * Gates the belt and kinetic VBO render paths behind a one-time check and forwards each call to
 * the matching cache or writer. AVAILABLE is computed once during class initialization and is
 * false when a mod with id irisflw is loaded, when iris or sodium is missing, or when
 * BeltBulkVertexWriter.initialize throws a LinkageError. While it is false, every boolean entry
 * point returns false and onResourceReload does nothing, so callers keep their own rendering.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.LoadingModList;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

public final class BeltBodyVboCompatibility {
    private static final boolean AVAILABLE = initialize();

    private BeltBodyVboCompatibility() {
    }

    private static boolean initialize() {
        if (LoadingModList.get().getModFileById("irisflw") != null
                || LoadingModList.get().getModFileById("iris") == null
                || LoadingModList.get().getModFileById("sodium") == null) {
            return false;
        }
        // Only LinkageError is caught, so missing classes or methods disable the path with a
        // warning; any other exception escapes class initialization.
        try {
            BeltBulkVertexWriter.initialize();
            return true;
        } catch (LinkageError failure) {
            StellarCreateOptimization.LOGGER.warn("Belt VBO compatibility unavailable; retaining original renderers", failure);
            return false;
        }
    }

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    /**
     * In a shadow pass the shadow instance cache is tried first and then the bulk shadow writer
     * with false; otherwise prepared dynamic instances come first and then the body VBO cache,
     * each fallback running only when the earlier call returns false.
     */
    public static boolean render(SuperByteBuffer buffer, PoseStack poseStack, VertexConsumer consumer) {
        if (!AVAILABLE) return false;
        return BeltGeometryRenderBatch.isShadowPass()
                ? BeltShadowInstanceCache.render(buffer, poseStack, consumer)
                        || BeltBulkVertexWriter.writeShadow(buffer, poseStack, consumer, false)
                : BeltMainInstanceCache.renderPreparedDynamic(buffer, poseStack, consumer)
                        || BeltBodyVboCache.render(buffer, poseStack, consumer);
    }

    /**
     * Same chain as render, except the shadow writer gets true and the main pass falls back to
     * BeltBodyVboCache.renderDynamic.
     */
    public static boolean renderDynamic(SuperByteBuffer buffer, PoseStack poseStack, VertexConsumer consumer) {
        if (!AVAILABLE) return false;
        return BeltGeometryRenderBatch.isShadowPass()
                ? BeltShadowInstanceCache.render(buffer, poseStack, consumer)
                        || BeltBulkVertexWriter.writeShadow(buffer, poseStack, consumer, true)
                : BeltMainInstanceCache.renderPreparedDynamic(buffer, poseStack, consumer)
                        || BeltBodyVboCache.renderDynamic(buffer, poseStack, consumer);
    }

    /**
     * Unlike render and renderDynamic, this and renderPreparedDynamic do not check for a shadow
     * pass before delegating.
     */
    public static boolean renderPreparedBody(
            BeltBlockEntity belt, PoseStack poseStack, MultiBufferSource buffers, int light) {
        return AVAILABLE && BeltPreparedBodyCache.render(belt, poseStack, buffers, light);
    }

    public static boolean renderPreparedDynamic(SuperByteBuffer buffer, PoseStack poseStack,
            VertexConsumer consumer) {
        return AVAILABLE && BeltMainInstanceCache.renderPreparedDynamic(buffer, poseStack, consumer);
    }

    public static boolean renderFunnelFlaps(PoseStack poseStack, VertexConsumer consumer,
            SuperByteBuffer buffer, Vec3 pivot,
            Direction facing, float flapness, float zOffset, int light) {
        return AVAILABLE && BeltBulkVertexWriter.writeFunnelFlaps(
                poseStack, consumer, buffer, pivot, facing, flapness, zOffset, light);
    }

    /**
     * Resets the bulk writer, then clears the shadow cache's world data, then reloads the body VBO
     * cache, in that order.
     */
    public static void onResourceReload() {
        if (!AVAILABLE) return;
        BeltBulkVertexWriter.onResourceReload();
        BeltShadowInstanceCache.clearWorld();
        BeltBodyVboCache.onResourceReload();
    }

    /**
     * Kinetic machines are skipped only during a shadow pass, and only when the VBO path is
     * enabled with shadows turned off. The kinetic cache owns that decision.
     */
    public static boolean shouldSkipKineticMachineRender(KineticBlockEntity blockEntity) {
        return isAvailable() && PersistentKineticVboCache.shouldSkipKineticMachineRender(blockEntity);
    }

    /**
     * Like the skip check, this delegates to the kinetic cache only when the belt path is
     * available.
     */
    public static boolean renderKineticMachine(KineticBlockEntity blockEntity, SuperByteBuffer buffer,
            PoseStack poseStack, VertexConsumer consumer) {
        return isAvailable() && PersistentKineticVboCache.renderKineticMachine(blockEntity, buffer, poseStack, consumer);
    }
}
