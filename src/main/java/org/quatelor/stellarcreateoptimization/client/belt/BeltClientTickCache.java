/*
 * Caches per-tick client values for kinetic block entities. It reads the level game time once per
 * tick and samples Create's server speed once per game tick. Once per game tick and level it also
 * refreshes the audio settings and the camera position. beginTick must be called each tick,
 * because currentGameTime keeps returning the cached time for the same level until beginTick or a
 * level change invalidates it. clear drops all cached identity, so the next query rereads
 * everything.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.utility.ServerSpeedProvider;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.quatelor.stellarcreateoptimization.client.shaft.ShaftRenderOptimization;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class BeltClientTickCache {
    private static Level tickLevel;
    private static long tickGameTime = Long.MIN_VALUE;
    /**
     * A separate flag is needed because every long is a possible game time, so no sentinel value
     * can mark the time as unread.
     */
    private static boolean tickGameTimeValid;
    private static Level level;
    private static long gameTime = Long.MIN_VALUE;
    /**
     * Returned only until the first sample replaces it; clear restores it.
     */
    private static float serverSpeed = 1f;
    private static Level audioLevel;
    private static long audioGameTime = Long.MIN_VALUE;
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    private static int audioDistance;
    /**
     * Kept at 1 or more by refreshAudioState, so the floorMod calls never divide by zero.
     */
    private static int farAudioInterval = 1;
    private static int shaftAudioInterval = 1;
    private static boolean cameraAvailable;

    private BeltClientTickCache() {
    }

    /** Invalidates the cached game time so it is read again from the given level. */
    public static void beginTick(Level currentLevel) {
        tickLevel = currentLevel;
        tickGameTimeValid = false;
    }

    /** Samples Create's server speed provider at most once per level game tick. */
    public static float serverSpeed(Level currentLevel) {
        long now = currentGameTime(currentLevel);
        if (level != currentLevel || gameTime != now) {
            level = currentLevel;
            gameTime = now;
            serverSpeed = ServerSpeedProvider.get();
        }
        return serverSpeed;
    }

    /**
     * Shafts tick audio every configured shaft interval; other block entities tick every tick
     * within the configured audio distance and only every far interval beyond it.
     */
    public static boolean shouldTickAudio(KineticBlockEntity blockEntity) {
        Level currentLevel = blockEntity.getLevel();
        // Entities with no level are never throttled.
        if (currentLevel == null) {
            return true;
        }
        long now = currentGameTime(currentLevel);
        if (audioLevel != currentLevel || audioGameTime != now) {
            refreshAudioState(currentLevel, now);
        }
        BlockPos pos = blockEntity.getBlockPos();
        if (ShaftRenderOptimization.isShaft(blockEntity)) {
            // An interval of 1 ticks every time; otherwise adding pos.hashCode staggers shafts
            // across ticks. For example, with interval 4, now=10 and hash 2, floorMod(12, 4)=0, so
            // this shaft ticks. floorMod keeps negative hashes in range.
            return shaftAudioInterval == 1
                    || Math.floorMod(now + pos.hashCode(), shaftAudioInterval) == 0;
        }
        // A non-positive distance or a missing camera disables distance throttling, so every
        // non-shaft entity ticks.
        if (audioDistance > 0 && cameraAvailable) {
            double dx = pos.getX() + 0.5 - cameraX;
            double dy = pos.getY() + 0.5 - cameraY;
            double dz = pos.getZ() + 0.5 - cameraZ;
            // Compares squared distances from the block centre. The cast to double prevents int
            // overflow when squaring a large distance.
            if (dx * dx + dy * dy + dz * dz <= (double) audioDistance * audioDistance) {
                return true;
            }
            return Math.floorMod(now + pos.hashCode(), farAudioInterval) == 0;
        }
        return true;
    }

    private static long currentGameTime(Level currentLevel) {
        if (tickLevel != currentLevel) {
            tickLevel = currentLevel;
            tickGameTimeValid = false;
        }
        if (!tickGameTimeValid) {
            tickGameTime = currentLevel.getGameTime();
            tickGameTimeValid = true;
        }
        return tickGameTime;
    }

    private static void refreshAudioState(Level currentLevel, long now) {
        audioLevel = currentLevel;
        audioGameTime = now;
        StellarClientConfig.KineticAudioSettings settings = StellarClientConfig.kineticAudio();
        audioDistance = settings.maxDistance();
        // Config intervals below 1 are clamped to 1, which means every tick.
        farAudioInterval = Math.max(1, settings.farIntervalTicks());
        shaftAudioInterval = Math.max(1, StellarClientConfig.shaft().audioIntervalTicks());
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer == null
                ? null
                : minecraft.gameRenderer.getMainCamera();
        cameraAvailable = camera != null;
        // Without a camera the old coordinates are kept but ignored, because cameraAvailable gates
        // their use.
        if (!cameraAvailable) {
            return;
        }
        Vec3 position = camera.getPosition();
        cameraX = position.x;
        cameraY = position.y;
        cameraZ = position.z;
    }

    /** Discards all cached level, speed and camera state. */
    public static void clear() {
        // Intervals, audioDistance and camera coordinates are not reset, but nulling audioLevel
        // forces refreshAudioState to overwrite them before they are next read.
        tickLevel = null;
        tickGameTime = Long.MIN_VALUE;
        tickGameTimeValid = false;
        level = null;
        gameTime = Long.MIN_VALUE;
        serverSpeed = 1f;
        audioLevel = null;
        audioGameTime = Long.MIN_VALUE;
        cameraAvailable = false;
    }
}
