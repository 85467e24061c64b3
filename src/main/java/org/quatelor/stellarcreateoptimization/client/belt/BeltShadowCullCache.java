/*
 * Caches one byte of flags per belt chain, keyed by the controller's position, saying whether the
 * belt body, and the belt's items as well, should be skipped when shader shadows are drawn. Both
 * public checks read through decision, which returns a stored entry whose VALID bit is set and
 * otherwise computes one from the config distances and the camera's distance to the whole chain.
 * The shared static map is emptied only by clear, so stored decisions stay fixed until clear is
 * called.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltHelper;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.quatelor.stellarcreateoptimization.client.util.CameraDistance;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class BeltShadowCullCache {
    private static final int HARD_DISTANCE_CAP = 16;
    private static final int FULL_DENSITY_DISTANCE = 8;
    private static final byte VALID = 1;
    private static final byte CULL_BODY = 1 << 1;
    private static final byte CULL_COMPLETELY = 1 << 2;

    /**
     * Every segment of a chain maps to one key, so one decision covers the chain; a missing key
     * returns 0, whose VALID bit is clear, which forces a computation.
     */
    private static final Long2ByteOpenHashMap DECISIONS = new Long2ByteOpenHashMap();

    static {
        DECISIONS.defaultReturnValue((byte) 0);
    }

    private BeltShadowCullCache() {
    }

    static void clear() {
        DECISIONS.clear();
    }

    static boolean shouldCull(BeltBlockEntity belt) {
        return (decision(belt) & CULL_BODY) != 0;
    }

    public static boolean shouldCullCompletely(BeltBlockEntity belt) {
        return (decision(belt) & CULL_COMPLETELY) != 0;
    }

    private static byte decision(BeltBlockEntity belt) {
        if (!StellarClientConfig.beltItemRender().bodyShaderShadowCullingEnabled()) {
            // With culling off, neither cull flag is set, and nothing is stored.
            return VALID;
        }

        long controllerKey = belt.getController().asLong();
        byte cached = DECISIONS.get(controllerKey);
        if ((cached & VALID) != 0) {
            return cached;
        }

        byte decision = computeDecision(belt, controllerKey);
        DECISIONS.put(controllerKey, decision);
        return decision;
    }

    private static byte computeDecision(BeltBlockEntity belt, long controllerKey) {
        int configuredDistance = StellarClientConfig.beltItemRender().bodyShaderShadowDistance();
        // A configured distance of 24 gives 16 here.
        int hardDistance = Math.min(configuredDistance, HARD_DISTANCE_CAP);
        int itemDistance = BeltItemShadowCullPolicy.effectiveDistance(
                StellarClientConfig.beltItemRender().shaderShadowDistance());
        if (hardDistance <= 0 && itemDistance <= 0) {
            // When both distances are zero or below, everything is culled without asking for the
            // camera.
            return VALID | CULL_BODY | CULL_COMPLETELY;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer == null ? null : minecraft.gameRenderer.getMainCamera();
        if (camera == null) {
            // Without a camera, the body is culled only for a hard distance of zero or below; this
            // result is still stored.
            return (byte) (VALID | (hardDistance <= 0 ? CULL_BODY : 0));
        }

        Vec3 cameraPosition = camera.getPosition();
        Vec3 chainStep = BeltHelper.getBeltVector(belt.getBlockState());

        BlockPos segment = belt.getBlockPos();
        // Steps back index segments to the centre of the chain's first segment; index 3 with step
        // (1,0,0) at x=10 gives startX 7.5.
        double startX = segment.getX() + 0.5 - chainStep.x * belt.index;
        double startY = segment.getY() + 0.5 - chainStep.y * belt.index;
        double startZ = segment.getZ() + 0.5 - chainStep.z * belt.index;
        // A one-segment chain gives span 0, so the segment shrinks to a point.
        int span = Math.max(0, belt.beltLength - 1);
        double endX = startX + chainStep.x * span;
        double endY = startY + chainStep.y * span;
        double endZ = startZ + chainStep.z * span;

        double distanceSquared = CameraDistance.squaredToSegment(
                cameraPosition.x, cameraPosition.y, cameraPosition.z,
                startX, startY, startZ,
                endX, endY, endZ);
        boolean bodyCull = hardDistance <= 0 || distanceSquared >= (double) hardDistance * hardDistance;
        if (!bodyCull) {
            // Beyond full density, keep only about a quarter of belts, picked by a hash of the controller
            int fullDensityDistance = Math.min(FULL_DENSITY_DISTANCE, hardDistance);
            // With hardDistance 16, a chain 10 blocks away has 100 > 64, so its hash decides.
            bodyCull = distanceSquared > (double) fullDensityDistance * fullDensityDistance
                    && (mix(controllerKey) & 0x3L) != 0L;
        }
        boolean itemCull = itemDistance <= 0 || distanceSquared >= (double) itemDistance * itemDistance;
        // Items are culled completely only when the body is also culled.
        return (byte) (VALID | (bodyCull ? CULL_BODY : 0) | (bodyCull && itemCull ? CULL_COMPLETELY : 0));
    }

    /**
     * Spreads every bit of the key into the low two bits tested above.
     */
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }
}
