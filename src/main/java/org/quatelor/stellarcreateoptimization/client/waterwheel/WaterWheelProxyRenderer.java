/*
 * Swaps Create's water-wheel model for a cheaper level-of-detail proxy while a shader pack is
 * active and Flywheel's backend is off, falling back to the full model in every other case. select
 * decides on the LOD from config and camera distance, then looks up a cached proxy buffer keyed by
 * variant, block state, material and LOD. Proxy buffers are built from cached template models,
 * which are retextured with the material and rotated to the wheel's facing. Keys that fail to
 * build are remembered and skipped, and the warning is logged at most once, until onModelsReloaded
 * clears both.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.waterwheel.LargeWaterWheelBlock;
import com.simibubi.create.content.kinetics.waterwheel.LargeWaterWheelBlockEntity;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlock;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelRenderer;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperBufferFactory;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class WaterWheelProxyRenderer {
    /**
     * Templates depend only on variant and LOD, so one baked template serves every material and
     * orientation.
     */
    private static final RendererReloadCache<TemplateKey, BakedModel> TEMPLATES =
            new RendererReloadCache<>(WaterWheelProxyRenderer::buildTemplate);
    private static final RendererReloadCache<ModelKey, Optional<SuperByteBuffer>> MODELS =
            new RendererReloadCache<>(WaterWheelProxyRenderer::buildModel);
    /**
     * Keys whose proxy failed to build; select returns the full model for them without retrying
     * until onModelsReloaded.
     */
    private static final Set<ModelKey> FAILED_MODELS = new HashSet<>();
    private static boolean warnedThisReload;

    private WaterWheelProxyRenderer() {
    }

    /**
     * Returns fullModel unchanged whenever a proxy is not wanted or cannot be built, so callers
     * always get a usable buffer.
     */
    public static SuperByteBuffer select(WaterWheelBlockEntity blockEntity, BlockState state, boolean large, SuperByteBuffer fullModel) {
        // Subclasses of Create's block entities fall through here and keep their own full model.
        if (!isExactCreateWaterWheel(blockEntity, large)) {
            return fullModel;
        }
        WaterWheelLodSettings settings = StellarClientConfig.waterWheelLod();
        // Check the setting before querying ShadersMod.
        if (!settings.enabled() || !ShadersModHelper.isShaderPackInUse() || BackendManager.isBackendOn()) {
            return fullModel;
        }
        boolean shadow = ShadersModHelper.isRenderingShadowPass();
        // The shadow pass skips the camera distance and passes zero, leaving the LOD choice for
        // shadows to the selector's shadow flag.
        double distanceSquared = shadow ? 0.0D : distanceSquared(blockEntity.getBlockPos());
        WaterWheelLodSelector.Lod lod = WaterWheelLodSelector.select(settings, true, false, shadow, distanceSquared);
        if (lod == WaterWheelLodSelector.Lod.FULL) {
            return fullModel;
        }

        WaterWheelRenderer.Variant variant = WaterWheelRenderer.Variant.of(large, state);
        // The key carries the whole block state and the material because the buffer bakes in both
        // orientation and texture.
        ModelKey key = new ModelKey(variant, state, blockEntity.material, lod);
        if (FAILED_MODELS.contains(key)) {
            return fullModel;
        }
        try {
            Optional<SuperByteBuffer> proxy = MODELS.get(key);
            if (proxy.isPresent()) {
                return proxy.get();
            }
            // An empty result is treated like a thrown failure: the key is blacklisted and a
            // warning is logged.
            FAILED_MODELS.add(key);
            warnOnce(null);
        } catch (RuntimeException | LinkageError throwable) {
            FAILED_MODELS.add(key);
            warnOnce(throwable);
        }
        return fullModel;
    }

    /**
     * Lets failed keys be retried and re-arms the single warning after resources reload.
     */
    public static void onModelsReloaded() {
        FAILED_MODELS.clear();
        warnedThisReload = false;
    }

    private static boolean isExactCreateWaterWheel(WaterWheelBlockEntity blockEntity, boolean large) {
        return large
                ? blockEntity.getClass() == LargeWaterWheelBlockEntity.class
                : blockEntity.getClass() == WaterWheelBlockEntity.class;
    }

    /**
     * Squared distance from the camera to the block's centre. A block at (10,64,-3) with the
     * camera at (0.5,64.5,0.5) gives dx=10, dy=0, dz=-3, so 109.
     */
    private static double distanceSquared(BlockPos pos) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double dx = pos.getX() + 0.5D - camera.x;
        double dy = pos.getY() + 0.5D - camera.y;
        double dz = pos.getZ() + 0.5D - camera.z;
        return dx * dx + dy * dy + dz * dz;
    }

    private static BakedModel buildTemplate(TemplateKey key) {
        return WaterWheelProxyModelFactory.create(key.variant(), key.lod());
    }

    private static Optional<SuperByteBuffer> buildModel(ModelKey key) {
        // Reuses the template for this variant and LOD, then retextures it with the key's
        // material.
        BakedModel template = TEMPLATES.get(new TemplateKey(key.variant(), key.lod()));
        BakedModel materialModel = WaterWheelRenderer.generateModel(template, key.material());

        // Small wheels read their FACING property; large wheels only store an axis, so the
        // positive direction along that axis is used.
        Direction direction = key.variant() == WaterWheelRenderer.Variant.SMALL
                ? key.state().getValue(WaterWheelBlock.FACING)
                : Direction.fromAxisAndDirection(key.state().getValue(LargeWaterWheelBlock.AXIS), Direction.AxisDirection.POSITIVE);
        PoseStack transform = CachedBuffers.rotateToFaceVertical(direction).get();
        return Optional.of(SuperBufferFactory.getInstance()
                .createForBlock(materialModel, Blocks.AIR.defaultBlockState(), transform));
    }

    /**
     * Logs at most once between reloads, so a failing key shown every frame cannot flood the log.
     */
    private static void warnOnce(Throwable throwable) {
        if (warnedThisReload) {
            return;
        }
        warnedThisReload = true;
        if (throwable == null) {
            StellarCreateOptimization.LOGGER.warn(
                    "Failed to build a water-wheel LOD proxy; using Create's full model until resources reload");
        } else {
            StellarCreateOptimization.LOGGER.warn(
                    "Failed to build a water-wheel LOD proxy; using Create's full model until resources reload",
                    throwable);
        }
    }

    private record TemplateKey(WaterWheelRenderer.Variant variant, WaterWheelLodSelector.Lod lod) {
    }

    private record ModelKey(
            WaterWheelRenderer.Variant variant,
            BlockState state,
            BlockState material,
            WaterWheelLodSelector.Lod lod) {
    }
}
