/*
 * Decides, per chain conveyor span, whether to draw it and at what detail, using camera state
 * captured once per frame. beginFrame records the camera position and look vector and empties the
 * light cache. shouldRender and isFar measure the squared distance from the camera to the span's
 * segment, and shouldRender also drops spans lying wholly behind the camera outside the shadow
 * pass. The other predicates combine the client config with whether Sodium is loaded or the block
 * entity has the exact Create class. clear drops the snapshot, so the next distance query captures
 * the camera again through ensureCamera.
 */
package org.quatelor.stellarcreateoptimization.client;

import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Vector3f;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class ChainConveyorRenderOptimization {
    /**
     * Checked once when the class loads; the direct vertex writer needs it because that writer
     * calls Sodium API classes.
     */
    private static final boolean SODIUM_LOADED = ModList.get().isLoaded("sodium");
    /**
     * Light per block position for the current frame and level, keyed by BlockPos.asLong.
     * LightTexture.pack gives a non-negative value, so the Integer.MIN_VALUE default can only mean
     * a missing entry.
     */
    private static final Long2IntOpenHashMap PACKED_LIGHT = new Long2IntOpenHashMap();

    /**
     * Level the cached light entries were read from; a different level invalidates them.
     */
    private static Level cachedLightLevel;
    /**
     * False until beginFrame runs and again after clear; ensureCamera reads it to decide whether
     * to capture the camera.
     */
    private static boolean cameraReady;
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    private static float forwardX;
    private static float forwardY;
    private static float forwardZ;

    static {
        PACKED_LIGHT.defaultReturnValue(Integer.MIN_VALUE);
    }

    /**
     * 48 blocks squared, which is 2304: a span whose segment is farther than this from the camera
     * counts as far.
     */
    private static final double MIP_DISTANCE_SQUARED = 48.0D * 48.0D;

    private ChainConveyorRenderOptimization() {
    }

    public static void beginFrame() {
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 position = camera.getPosition();
        Vector3f forward = camera.getLookVector();
        cameraX = position.x;
        cameraY = position.y;
        cameraZ = position.z;
        forwardX = forward.x();
        forwardY = forward.y();
        forwardZ = forward.z();
        cameraReady = true;
        cachedLightLevel = minecraft.level;
        // Emptied every frame so light changes between frames are picked up.
        PACKED_LIGHT.clear();
    }

    public static void clear() {
        cameraReady = false;
        cachedLightLevel = null;
        PACKED_LIGHT.clear();
    }

    public static boolean isRenderingShadowPass() {
        return ChuteShaderFallbackRenderer.isRenderingShadowPass();
    }

    public static boolean shouldSkipShadowPass(boolean shadowPass) {
        StellarClientConfig.ChainConveyorRenderSettings settings = StellarClientConfig.chainConveyorRender();
        // A shadow distance of 0 with the feature enabled lets the caller skip the whole shadow
        // pass instead of testing each span.
        return shadowPass && settings.enabled() && settings.shadowRenderDistance() == 0;
    }

    public static boolean shouldRender(ChainConveyorRenderConnection connection, boolean shadowPass) {
        StellarClientConfig.ChainConveyorRenderSettings settings = StellarClientConfig.chainConveyorRender();
        ensureCamera();
        int distance = shadowPass ? settings.shadowRenderDistance() : settings.maxRenderDistance();
        // A limit of 0 or less hides every span. Squared values avoid a square root: a limit of 64
        // compares against 4096.
        if (distance <= 0 || distanceToSegmentSquared(connection) > (double) distance * distance) {
            return false;
        }
        // The shadow pass is not seen from the main camera, so the behind-camera test only applies
        // to the normal pass.
        if (!settings.behindCameraCulling() || shadowPass) {
            return true;
        }
        // Dot product with the look vector gives each endpoint's signed depth in front of the
        // camera; negative means behind.
        double startProjection = projectionFromCamera(connection.startX(), connection.startY(), connection.startZ());
        double endProjection = projectionFromCamera(connection.endX(), connection.endY(), connection.endZ());
        // A margin of 0.25 times the L1 norm of the look vector keeps spans whose endpoints sit
        // just behind the camera. Looking along +X, ends at depth -0.1 and -0.3 give -0.1 + 0.25 =
        // 0.15, so the span still renders.
        double radiusProjection = 0.25D * (Math.abs(forwardX) + Math.abs(forwardY) + Math.abs(forwardZ));
        return Math.max(startProjection, endProjection) + radiusProjection >= 0.0D;
    }

    public static boolean isFar(ChainConveyorRenderConnection connection) {
        ensureCamera();
        return distanceToSegmentSquared(connection) > MIP_DISTANCE_SQUARED;
    }

    public static boolean canUseBlockEntityFrustum(ChainConveyorBlockEntity blockEntity) {
        if (!StellarClientConfig.chainConveyorRender().enabled()
                || ((Object) blockEntity).getClass() != ChainConveyorBlockEntity.class) {
            return false;
        }

        return blockEntity instanceof ChainConveyorRenderDataAccess renderData
                && renderData.stellar$canUseBlockEntityFrustum();
    }

    public static boolean useDirectVertexWriter() {
        StellarClientConfig.ChainConveyorRenderSettings settings = StellarClientConfig.chainConveyorRender();
        return SODIUM_LOADED && settings.enabled() && settings.directVertexWriter();
    }

    public static boolean useFarSinglePlane(boolean far) {
        StellarClientConfig.ChainConveyorRenderSettings settings = StellarClientConfig.chainConveyorRender();
        return far && settings.enabled() && settings.farSinglePlane();
    }

    public static int getPackedLight(Level level, BlockPos pos) {
        // Positions from another level would return wrong light, so switching levels empties the
        // cache.
        if (cachedLightLevel != level) {
            cachedLightLevel = level;
            PACKED_LIGHT.clear();
        }

        long key = pos.asLong();
        int cached = PACKED_LIGHT.get(key);
        if (cached != Integer.MIN_VALUE) {
            return cached;
        }

        // A miss reads block and sky brightness, packs them, and stores the result for later spans
        // that share the position.
        int packedLight = LightTexture.pack(
                level.getBrightness(LightLayer.BLOCK, pos),
                level.getBrightness(LightLayer.SKY, pos));
        PACKED_LIGHT.put(key, packedLight);
        return packedLight;
    }

    private static void ensureCamera() {
        // Captures the camera on demand when beginFrame has not run since the last clear.
        if (!cameraReady) {
            beginFrame();
        }
    }

    private static double projectionFromCamera(double x, double y, double z) {
        return (x - cameraX) * forwardX
                + (y - cameraY) * forwardY
                + (z - cameraZ) * forwardZ;
    }

    private static double distanceToSegmentSquared(ChainConveyorRenderConnection connection) {
        // Passes the camera position and the span's two endpoints to
        // CameraDistance.squaredToSegment.
        return CameraDistance.squaredToSegment(
                cameraX,
                cameraY,
                cameraZ,
                connection.startX(),
                connection.startY(),
                connection.startZ(),
                connection.endX(),
                connection.endY(),
                connection.endZ());
    }
}
