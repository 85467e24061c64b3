package org.quatelor.stellarcreateoptimization.client.millstone;

import com.simibubi.create.content.kinetics.KineticDebugger;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.millstone.MillstoneBlockEntity;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class MillstoneRenderOptimization {
    private static long frame = 1L;
    private static long resourceGeneration = 1L;
    private static ClientLevel cameraLevel;
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    private static boolean mainLodActive;
    private static BlockState renderTypeState;
    private static RenderType renderType;
    private static long renderTypeGeneration;
    private static BlockState rotatedModelState;
    private static SuperByteBuffer rotatedModel;
    private static long rotatedModelGeneration;

    private MillstoneRenderOptimization() {
    }

    public static void beginFrame() {
        frame++;
        if (frame == Long.MAX_VALUE) {
            frame = 1L;
        }
        Minecraft minecraft = Minecraft.getInstance();
        cameraLevel = minecraft.level;
        mainLodActive = false;
        if (cameraLevel == null) {
            return;
        }

        StellarClientConfig.MillstoneSettings settings = StellarClientConfig.millstone();
        if (!settings.mainLodEnabled()) {
            return;
        }
        if (!ShadersModHelper.isShaderPackInUse() || BackendManager.isBackendOn()) {
            return;
        }

        captureCamera(minecraft.gameRenderer.getMainCamera());
        mainLodActive = true;
    }

    public static void captureCamera(Camera camera) {
        if (camera == null) {
            return;
        }
        Vec3 position = camera.getPosition();
        cameraX = position.x;
        cameraY = position.y;
        cameraZ = position.z;
    }

    public static boolean shouldSkip(KineticBlockEntity blockEntity) {
        if (blockEntity == null || blockEntity.getClass() != MillstoneBlockEntity.class) {
            return false;
        }

        if (BeltGeometryRenderBatch.isShadowPass()) {
            return shouldSkipShadow();
        }

        if (!mainLodActive
                || KineticDebugger.isActive()
                || blockEntity.isVirtual()
                || !blockEntity.hasLevel()
                || blockEntity.isRemoved()
                || blockEntity.getLevel() != cameraLevel) {
            return false;
        }

        if (blockEntity instanceof MillstoneRenderCacheAccess access) {
            if (access.stellar$getMillstoneLodFrame() == frame) {
                return access.stellar$getMillstoneLodSkip();
            }

            StellarClientConfig.MillstoneSettings settings = StellarClientConfig.millstone();
            BlockPos pos = blockEntity.getBlockPos();
            double dx = pos.getX() + 0.5D - cameraX;
            double dy = pos.getY() + 0.5D - cameraY;
            double dz = pos.getZ() + 0.5D - cameraZ;
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            int retentionPercent = MillstoneLodPolicy.retentionPercent(distanceSquared,
                    settings.midDistance(), settings.farDistance(),
                    settings.midPercent(), settings.farPercent());
            boolean skip = !MillstoneLodPolicy.keep(pos.asLong(), retentionPercent);
            access.stellar$setMillstoneLodDecision(frame, skip);
            return skip;
        }
        return false;
    }

    private static boolean shouldSkipShadow() {
        StellarClientConfig.KineticMachineVboSettings settings =
                StellarClientConfig.kineticMachineVbo();
        return settings.enabled() && !settings.renderShadows();
    }

    public static RenderType cachedRenderType(KineticBlockEntity blockEntity, BlockState renderedState) {
        if (blockEntity != null
                && blockEntity.getClass() == MillstoneBlockEntity.class
                && renderTypeGeneration == resourceGeneration
                && renderTypeState == renderedState) {
            return renderType;
        }
        return null;
    }

    public static void rememberRenderType(KineticBlockEntity blockEntity,
            BlockState renderedState, RenderType resolved) {
        if (blockEntity == null || blockEntity.getClass() != MillstoneBlockEntity.class || resolved == null) {
            return;
        }
        renderTypeState = renderedState;
        renderType = resolved;
        renderTypeGeneration = resourceGeneration;
    }

    public static SuperByteBuffer cachedRotatedModel(MillstoneBlockEntity blockEntity,
            BlockState renderedState) {
        if (blockEntity != null
                && blockEntity.getClass() == MillstoneBlockEntity.class
                && rotatedModelGeneration == resourceGeneration
                && rotatedModelState == renderedState) {
            return rotatedModel;
        }
        return null;
    }

    public static void rememberRotatedModel(MillstoneBlockEntity blockEntity,
            BlockState renderedState, SuperByteBuffer resolved) {
        if (blockEntity == null || blockEntity.getClass() != MillstoneBlockEntity.class || resolved == null) {
            return;
        }
        rotatedModelState = renderedState;
        rotatedModel = resolved;
        rotatedModelGeneration = resourceGeneration;
    }

    public static void onResourceReload() {
        resourceGeneration++;
        if (resourceGeneration == 0L) {
            resourceGeneration = 1L;
        }
        renderTypeState = null;
        renderType = null;
        rotatedModelState = null;
        rotatedModel = null;
    }

    public static void clearWorld() {
        cameraLevel = null;
        mainLodActive = false;
    }
}
