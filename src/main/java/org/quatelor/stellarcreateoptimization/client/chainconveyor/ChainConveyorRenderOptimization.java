/*
 * Holds the static per-frame state and the rules for chain conveyor rendering. beginFrame advances
 * a frame counter, snapshots the main camera position and look vector, and clears a light cache.
 * shouldRender and isFar then judge spans against that snapshot and cache each result on the
 * connection for the rest of the frame. Other methods use the config and the main frustum to
 * decide on culling whole entities, guards or packages, and on optional Sodium-only paths. All
 * state is static and unsynchronized.
 */
package org.quatelor.stellarcreateoptimization.client.chainconveyor;

import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorPackage;
import com.simibubi.create.foundation.mixin.accessor.LevelRendererAccessor;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Vector3f;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteShaderFallbackRenderer;
import org.quatelor.stellarcreateoptimization.client.util.CameraDistance;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class ChainConveyorRenderOptimization {
    /**
     * Mod presence is checked once, when the class loads.
     */
    private static final boolean SODIUM_LOADED = ModList.get().isLoaded("sodium");
    private static final boolean IRIS_LOADED = ModList.get().isLoaded("iris");
    /**
     * Keys are BlockPos.asLong values. Packed light is never negative, so Integer.MIN_VALUE marks
     * a miss.
     */
    private static final Long2IntOpenHashMap PACKED_LIGHT = new Long2IntOpenHashMap();
    /**
     * The light cache is valid only for this level; a different level clears it.
     */
    private static Level cachedLightLevel;

    private static boolean cameraReady;
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    private static float forwardX;
    private static float forwardY;
    private static float forwardZ;
    /**
     * Compared against each connection's cached decision frame, so bumping it invalidates every
     * decision at once.
     */
    private static long frameGeneration;

    /**
     * Spans farther than 48 blocks (2304 squared) use the far vertex set.
     */
    private static final double MIP_DISTANCE_SQUARED = 48D * 48D;

    static {
        PACKED_LIGHT.defaultReturnValue(Integer.MIN_VALUE);
    }

    private ChainConveyorRenderOptimization() {
    }

    public static void beginFrame() {
        Minecraft minecraft = Minecraft.getInstance();
        // The counter advances even without a game renderer, so old decisions still expire.
        frameGeneration++;
        if (minecraft.gameRenderer == null) {
            cameraReady = false;
            return;
        }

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
        PACKED_LIGHT.clear();
    }

    /**
     * Leaves frameGeneration untouched, and the next ensureCamera call re-runs beginFrame.
     */
    public static void clear() {
        cameraReady = false;
        cachedLightLevel = null;
        PACKED_LIGHT.clear();
    }

    public static boolean isRenderingShadowPass() {
        return ChuteShaderFallbackRenderer.isRenderingShadowPass();
    }

    /**
     * True only when Iris is loaded, a shader pack is active and the current pass is not its
     * shadow pass.
     */
    public static boolean useCreateChainRenderer() {
        return IRIS_LOADED
            && ShadersModHelper.isShaderPackInUse()
            && !ShadersModHelper.isRenderingShadowPass();
    }

    public static boolean shouldSkipShadowPass(boolean shadowPass) {
        StellarClientConfig.ChainConveyorRenderSettings settings =
            StellarClientConfig.chainConveyorRender();
        return shadowPass
            && settings.enabled()
            && settings.shadowRenderDistance() == 0;
    }

    /**
     * Combines a distance check, a main-frustum test and an optional behind-camera test, then
     * caches the outcome together with the distance.
     */
    public static boolean shouldRender(
        ChainConveyorRenderConnection connection,
        boolean shadowPass
    ) {
        ensureCamera();
        if (connection.hasDecision(frameGeneration, shadowPass)) {
            return connection.decisionVisible();
        }

        StellarClientConfig.ChainConveyorRenderSettings settings =
            StellarClientConfig.chainConveyorRender();
        // Uses the shadow distance in shadow passes and the main distance otherwise; zero or less
        // hides the span.
        int distance = shadowPass
            ? settings.shadowRenderDistance()
            : settings.maxRenderDistance();
        double distanceSquared = distanceToSegmentSquared(connection);
        // Distance runs from the camera to the nearest point of the segment. For example, limit 64
        // and distanceSquared 4000 is visible, since 4000 ≤ 4096.
        boolean visible = distance > 0
            && distanceSquared <= (double) distance * distance;

        // Shadow passes skip the main-view frustum, which would be wrong for the shadow camera.
        if (visible && !shadowPass && isOutsideMainFrustum(connection.chainBounds())) {
            visible = false;
        }

        // The dot-product test runs only when no frustum is available, as a cheaper fallback.
        if (visible
            && settings.behindCameraCulling()
            && !shadowPass
            && currentFrustum() == null) {
            double startProjection = projectionFromCamera(
                connection.startX(),
                connection.startY(),
                connection.startZ()
            );
            double endProjection = projectionFromCamera(
                connection.endX(),
                connection.endY(),
                connection.endZ()
            );
        // The L1 norm of the look vector times 0.25 bounds how far a 0.25 box reaches along the
        // view direction. Looking along +Z gives 0.25, so endpoints at -0.3 and -0.1 still pass
        // (−0.1 + 0.25 ≥ 0).
        double radiusProjection = 0.25D
            * (
                Math.abs(forwardX)
                    + Math.abs(forwardY)
                    + Math.abs(forwardZ)
            );
        visible = Math.max(startProjection, endProjection)
            + radiusProjection
            >= 0D;
        }

        // Hidden results are cached too, so repeat calls in the same frame skip the distance math.
        connection.cacheDecision(
            frameGeneration,
            shadowPass,
            visible,
            distanceSquared
        );
        return visible;
    }

    /**
     * With no decision for this frame, a main-pass decision is computed first as a side effect,
     * purely to fill in the distance.
     */
    public static boolean isFar(ChainConveyorRenderConnection connection) {
        if (!connection.hasDecision(frameGeneration)) {
            shouldRender(connection, false);
        }
        return connection.decisionDistanceSquared() > MIP_DISTANCE_SQUARED;
    }

    /**
     * Never culls during a shadow pass; otherwise it culls only when the combined bounds of all
     * spans are outside the main frustum.
     */
    public static boolean shouldCullBlockEntity(ChainConveyorBlockEntity blockEntity) {
        if (!StellarClientConfig.chainConveyorRender().enabled()
            || isRenderingShadowPass()
            || blockEntity.getClass() != ChainConveyorBlockEntity.class
            || !(blockEntity instanceof ChainConveyorRenderDataAccess renderData)) {
            return false;
        }

        return isOutsideMainFrustum(
            renderData.stellar$getChainConveyorRenderBounds().completeBounds()
        );
    }

    /**
     * Measures from the camera to the block centre, not to the spans, and applies the frustum only
     * to the base bounds outside shadow passes.
     */
    public static boolean shouldRenderGuards(
        ChainConveyorBlockEntity blockEntity,
        boolean shadowPass
    ) {
        StellarClientConfig.ChainConveyorRenderSettings settings =
            StellarClientConfig.chainConveyorRender();
        int distance = shadowPass
            ? settings.shadowRenderDistance()
            : settings.maxRenderDistance();
        if (distance <= 0) {
            return false;
        }

        ensureCamera();
        BlockPos position = blockEntity.getBlockPos();
        double dx = position.getX() + 0.5D - cameraX;
        double dy = position.getY() + 0.5D - cameraY;
        double dz = position.getZ() + 0.5D - cameraZ;
        if (dx * dx + dy * dy + dz * dz > (double) distance * distance) {
            return false;
        }

        if (!shadowPass
            && blockEntity instanceof ChainConveyorRenderDataAccess renderData) {
            return !isOutsideMainFrustum(
                renderData.stellar$getChainConveyorRenderBounds().baseBounds()
            );
        }
        return true;
    }

    /**
     * Any missing data returns false, so an incomplete package is drawn rather than hidden.
     */
    public static boolean shouldCullPackage(
        ChainConveyorBlockEntity blockEntity,
        ChainConveyorPackage box,
        float partialTicks
    ) {
        if (!StellarClientConfig.chainConveyorRender().enabled()
            || isRenderingShadowPass()
            || box.worldPosition == null
            || box.item == null
            || box.item.isEmpty()
            || !canUseMainFrustum(blockEntity.getLevel())) {
            return false;
        }

        ChainConveyorPackage.ChainConveyorPackagePhysicsData physics =
            box.physicsData(blockEntity.getLevel());
        if (physics.prevPos == null
            || physics.pos == null
            || physics.prevTargetPos == null
            || physics.targetPos == null) {
            return false;
        }

        // Interpolates both the package position and its target by partialTicks, then spans them
        // with 1.5 of padding.
        Vec3 position = physics.prevPos.lerp(physics.pos, partialTicks);
        Vec3 target = physics.prevTargetPos.lerp(physics.targetPos, partialTicks);
        AABB bounds = new AABB(
            Math.min(position.x, target.x),
            Math.min(position.y, target.y),
            Math.min(position.z, target.z),
            Math.max(position.x, target.x),
            Math.max(position.y, target.y),
            Math.max(position.z, target.z)
        ).inflate(1.5D);
        return isOutsideMainFrustum(bounds);
    }

    public static boolean useDirectVertexWriter() {
        StellarClientConfig.ChainConveyorRenderSettings settings =
            StellarClientConfig.chainConveyorRender();
        return SODIUM_LOADED && settings.enabled()
            && settings.directVertexWriter();
    }

    public static boolean usePersistentWheelVbo() {
        StellarClientConfig.ChainConveyorRenderSettings settings =
            StellarClientConfig.chainConveyorRender();
        return SODIUM_LOADED && settings.enabled()
            && settings.persistentWheelVbo();
    }

    public static boolean useFarSinglePlane(boolean far) {
        StellarClientConfig.ChainConveyorRenderSettings settings =
            StellarClientConfig.chainConveyorRender();
        return far && settings.enabled() && settings.farSinglePlane();
    }

    /**
     * Caches per block for the current level; the first query for a position reads block and sky
     * light, and later ones reuse it until the next clear.
     */
    public static int getPackedLight(Level level, BlockPos pos) {
        if (cachedLightLevel != level) {
            cachedLightLevel = level;
            PACKED_LIGHT.clear();
        }

        long key = pos.asLong();
        int cached = PACKED_LIGHT.get(key);
        if (cached != Integer.MIN_VALUE) {
            return cached;
        }

        int packedLight = LightTexture.pack(
            level.getBrightness(LightLayer.BLOCK, pos),
            level.getBrightness(LightLayer.SKY, pos)
        );
        PACKED_LIGHT.put(key, packedLight);
        return packedLight;
    }

    /**
     * Covers calls before any beginFrame or after clear by starting a frame on demand.
     */
    private static void ensureCamera() {
        if (!cameraReady) {
            beginFrame();
        }
    }

    /**
     * Without a frustum this reports "inside", so culling never hides anything when it cannot
     * check.
     */
    private static boolean isOutsideMainFrustum(AABB bounds) {
        Frustum frustum = currentFrustum();
        return frustum != null && !frustum.isVisible(bounds);
    }

    /**
     * Prefers Create's captured frustum and falls back to the culling frustum; it is null for
     * other levels and Ponder scenes.
     */
    private static Frustum currentFrustum() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!canUseMainFrustum(minecraft.level) || minecraft.levelRenderer == null) {
            return null;
        }

        LevelRendererAccessor renderer =
            (LevelRendererAccessor) minecraft.levelRenderer;
        Frustum frustum = renderer.create$getCapturedFrustum();
        return frustum != null ? frustum : renderer.create$getCullingFrustum();
    }

    private static boolean canUseMainFrustum(Level level) {
        Minecraft minecraft = Minecraft.getInstance();
        return level != null
            && level == minecraft.level
            && !(level instanceof PonderLevel);
    }

    /**
     * Signed distance along the look vector; negative means the point is behind the camera.
     */
    private static double projectionFromCamera(double x, double y, double z) {
        return (x - cameraX) * forwardX
            + (y - cameraY) * forwardY
            + (z - cameraZ) * forwardZ;
    }

    private static double distanceToSegmentSquared(
        ChainConveyorRenderConnection connection
    ) {
        return CameraDistance.squaredToSegment(
            cameraX,
            cameraY,
            cameraZ,
            connection.startX(),
            connection.startY(),
            connection.startZ(),
            connection.endX(),
            connection.endY(),
            connection.endZ()
        );
    }
}
