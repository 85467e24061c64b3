/*
 * Keeps shared static client state for blaze burners. It throttles animation, ambient particles
 * and burner sounds by distance, picks LOD bands with hysteresis, and caches one player snapshot
 * per client tick. It also maps the position above each burner back to that burner, so block
 * changes there can invalidate the burner's cache. beginFrame and beginClientTick advance the
 * counters that shouldAnimate and the snapshot depend on. The sound and watcher caches are reset
 * when the client level object changes, and clear resets everything.
 */
package org.quatelor.stellarcreateoptimization.client.blazeburner;

import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class BlazeBurnerClientState {

    /**
     * Distance bands are in blocks and are squared before being compared with squared distances.
     */
    private static final int NEAR_DISTANCE = 16;
    private static final int MID_DISTANCE = 32;
    /**
     * This margin, in blocks, is added to or subtracted from a band boundary before the LOD
     * changes.
     */
    private static final int DISTANCE_HYSTERESIS = 2;
    /**
     * In the mid band, each burner spawns ambient particles on one game tick in four.
     */
    private static final int MID_PARTICLE_INTERVAL = 4;

    public static final int LOD_NEAR = 0;
    public static final int LOD_MID = 1;
    public static final int LOD_FAR = 2;

    /**
     * Near burners animate every frame, mid ones every second frame and far ones every fourth
     * frame.
     */
    private static final int NEAR_INTERVAL = 1;
    private static final int MID_INTERVAL = 2;
    private static final int FAR_INTERVAL = 4;
    /**
     * Shifting by 3 groups positions into 8x8x8 cells for sound throttling.
     */
    private static final int SOUND_CELL_SHIFT = 3;
    private static final int SOUND_COOLDOWN_TICKS = 2;
    /**
     * The sound map is wiped every 1200 game ticks, which bounds its size.
     */
    private static final int SOUND_CACHE_RESET_TICKS = 1200;
    private static final int MAX_TRACKED_BURNERS = 16_384;
    private static final double FLAME_VERTICAL_SPEED_MULTIPLIER = 0.5D;
    /**
     * Maps a packed sound-cell key to the game tick of the last sound played in that cell.
     */
    private static final Long2LongOpenHashMap LAST_SOUND_TICKS = new Long2LongOpenHashMap();
    /**
     * Maps the packed position above a burner to a weak reference to that burner.
     */
    private static final Long2ObjectOpenHashMap<WeakReference<BlazeBurnerBlockEntity>> BLOCK_ABOVE_WATCHERS =
            new Long2ObjectOpenHashMap<>();

    private static PlayerSnapshot playerSnapshot;
    /**
     * Generations wrap from Long.MAX_VALUE to 1, so after the first increment they never return to
     * the 0 that clear sets.
     */
    private static long clientTickGeneration;
    private static long playerStateGeneration;
    private static long renderFrame;
    private static ClientLevel soundLevel;
    private static ClientLevel blockAboveLevel;
    /**
     * Long.MIN_VALUE marks that no periodic wipe has happened yet.
     */
    private static long lastSoundCacheReset = Long.MIN_VALUE;

    private BlazeBurnerClientState() {
    }

    public static void beginFrame() {
        renderFrame++;
    }

    public static void beginClientTick() {
        clientTickGeneration = nextGeneration(clientTickGeneration);
    }

    /**
     * A burner animates on frames where renderFrame mod its interval equals a per-position phase,
     * which staggers burners across frames. For example, at 20 blocks, distanceSq 400 is above 256
     * but not above 1024, so the interval is 2 and a phase-1 burner animates on odd frames.
     */
    public static boolean shouldAnimate(BlockPos pos, Vec3 cameraPos) {
        double dx = pos.getX() + 0.5D - cameraPos.x;
        double dy = pos.getY() + 0.5D - cameraPos.y;
        double dz = pos.getZ() + 0.5D - cameraPos.z;
        double distanceSq = dx * dx + dy * dy + dz * dz;
        int interval = distanceSq <= NEAR_DISTANCE * NEAR_DISTANCE ? NEAR_INTERVAL
                : distanceSq <= MID_DISTANCE * MID_DISTANCE ? MID_INTERVAL : FAR_INTERVAL;
        int phase = Math.floorMod(hashPosition(pos), interval);
        return Math.floorMod(renderFrame, interval) == phase;
    }

    public static boolean isPlayerInvisible(LocalPlayer player) {
        return snapshot(player).invisible();
    }

    public static double getPlayerX(LocalPlayer player) {
        return snapshot(player).x();
    }

    public static double getPlayerZ(LocalPlayer player) {
        return snapshot(player).z();
    }

    /**
     * This value changes only when the level, player, invisibility or x/z differ from the previous
     * snapshot, so comparing generations detects a change. A null player counts as invisible at
     * (0, 0).
     */
    public static long getPlayerStateGeneration(@Nullable LocalPlayer player) {
        return snapshot(player).stateGeneration();
    }

    public static boolean shouldSpawnSmoke(Level level, BlockPos pos) {
        return shouldSpawnAmbientParticle(level, pos);
    }

    public static boolean shouldSpawnFlame(Level level, BlockPos pos) {
        return shouldSpawnAmbientParticle(level, pos);
    }

    public static double slowFlameVerticalVelocity(double velocityY) {
        return velocityY * FLAME_VERTICAL_SPEED_MULTIPLIER;
    }

    /**
     * Non-client levels always play.
     */
    public static boolean shouldPlayBurnerSound(Level level, BlockPos pos) {
        if (!(level instanceof ClientLevel clientLevel)) {
            return true;
        }

        // A new level object discards all cell timings.
        if (soundLevel != clientLevel) {
            soundLevel = clientLevel;
            LAST_SOUND_TICKS.clear();
            lastSoundCacheReset = Long.MIN_VALUE;
        }

        long gameTime = level.getGameTime();
        // The first call sets the baseline, and later calls wipe the map once 1200 ticks have
        // passed since then.
        if (lastSoundCacheReset == Long.MIN_VALUE
                || gameTime - lastSoundCacheReset >= SOUND_CACHE_RESET_TICKS) {
            LAST_SOUND_TICKS.clear();
            lastSoundCacheReset = gameTime;
        }

        // The arithmetic shift floors negative coordinates: x = -1 maps to cell -1, x = 7 to cell
        // 0 and x = 8 to cell 1.
        long cellKey = BlockPos.asLong(
                pos.getX() >> SOUND_CELL_SHIFT,
                pos.getY() >> SOUND_CELL_SHIFT,
                pos.getZ() >> SOUND_CELL_SHIFT);

        // A cell last played at tick 100 is refused at 101 and allowed again from 102.
        if (LAST_SOUND_TICKS.containsKey(cellKey)
                && gameTime - LAST_SOUND_TICKS.get(cellKey) < SOUND_COOLDOWN_TICKS) {
            return false;
        }

        // Only an allowed sound records its tick, so refused calls do not extend the cooldown.
        LAST_SOUND_TICKS.put(cellKey, gameTime);
        return true;
    }

    /**
     * Keeps one burner per position above it. The weak reference does not keep a removed burner
     * alive, and the entry is replaced when a different burner claims the key. False when the
     * burner is not in a client level and so is not tracked.
     */
    public static boolean trackBlockAbove(BlazeBurnerBlockEntity burner) {
        if (!(burner.getLevel() instanceof ClientLevel clientLevel)) {
            return false;
        }

        // Entries from a previous level are dropped when the level object changes.
        if (blockAboveLevel != clientLevel) {
            blockAboveLevel = clientLevel;
            BLOCK_ABOVE_WATCHERS.clear();
        }

        long key = burner.getBlockPos().above().asLong();
        WeakReference<BlazeBurnerBlockEntity> current = BLOCK_ABOVE_WATCHERS.get(key);
        if (current == null || current.get() != burner) {
            // Reaching the cap drops every entry, so other burners stay untracked until they call
            // this method again.
            if (BLOCK_ABOVE_WATCHERS.size() >= MAX_TRACKED_BURNERS) {
                BLOCK_ABOVE_WATCHERS.clear();
            }
            BLOCK_ABOVE_WATCHERS.put(key, new WeakReference<>(burner));
        }
        return true;
    }

    /**
     * Finds the burner registered for the changed position and tells it to invalidate its cached
     * block-above state. Changes in any level other than the tracked one are ignored.
     */
    public static void blockAboveChanged(Level level, BlockPos changedPos) {
        if (!(level instanceof ClientLevel clientLevel) || clientLevel != blockAboveLevel) {
            return;
        }

        long key = changedPos.asLong();
        WeakReference<BlazeBurnerBlockEntity> reference = BLOCK_ABOVE_WATCHERS.get(key);
        if (reference == null) {
            return;
        }

        BlazeBurnerBlockEntity burner = reference.get();
        // The entry is stale if the burner was collected, removed, moved to another level, or no
        // longer sits directly below the key. In that case the entry is removed instead of
        // invalidated.
        if (burner == null || burner.isRemoved() || burner.getLevel() != level
                || burner.getBlockPos().above().asLong() != key) {
            BLOCK_ABOVE_WATCHERS.remove(key);
            return;
        }
        ((BlazeBurnerBlockAboveCacheAccess) burner).stellar$invalidateBlockAbove();
    }

    /**
     * Generations return to 0, so the next beginClientTick produces 1 and any snapshot is rebuilt.
     */
    public static void clear() {
        playerSnapshot = null;
        clientTickGeneration = 0L;
        playerStateGeneration = 0L;
        soundLevel = null;
        blockAboveLevel = null;
        LAST_SOUND_TICKS.clear();
        BLOCK_ABOVE_WATCHERS.clear();
        lastSoundCacheReset = Long.MIN_VALUE;
        renderFrame = 0L;
    }

    /**
     * When particle LOD is disabled, or the level is not the one the client shows, particles
     * always spawn. Otherwise the decision uses the distance from the main camera to the block
     * centre.
     */
    private static boolean shouldSpawnAmbientParticle(Level level, BlockPos pos) {
        if (!StellarClientConfig.blazeBurner().particleLod()) {
            return true;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != level) {
            return true;
        }

        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        double dx = pos.getX() + 0.5D - camera.x;
        double dy = pos.getY() + 0.5D - camera.y;
        double dz = pos.getZ() + 0.5D - camera.z;
        double distanceSq = dx * dx + dy * dy + dz * dz;
        return shouldSpawnPeriodicParticles(
                distanceSq, level.getGameTime(), hashPosition(pos));
    }

    /**
     * The cached snapshot is reused only within the same tick generation and for the same player
     * and level. A null player falls back to the client's current level.
     */
    private static PlayerSnapshot snapshot(@Nullable LocalPlayer player) {
        ClientLevel level = player == null ? Minecraft.getInstance().level : player.clientLevel;
        PlayerSnapshot current = playerSnapshot;
        if (current != null && current.clientTickGeneration() == clientTickGeneration
                && current.player() == player
                && current.level() == level) {
            return current;
        }

        boolean invisible = player == null || player.isInvisible();
        double x = player == null ? 0.0D : player.getX();
        double z = player == null ? 0.0D : player.getZ();
        // The state generation survives a rebuild when nothing observable changed, and advances
        // otherwise.
        long stateGeneration = current != null && current.sameState(level, player, invisible, x, z)
                ? current.stateGeneration() : nextGeneration(playerStateGeneration);
        playerStateGeneration = stateGeneration;
        current = new PlayerSnapshot(level, player, clientTickGeneration, stateGeneration, invisible, x, z);
        playerSnapshot = current;
        return current;
    }

    /**
     * Advances a generation by one; for example, Long.MAX_VALUE becomes 1.
     */
    private static long nextGeneration(long generation) {
        return generation == Long.MAX_VALUE ? 1L : generation + 1L;
    }

    /**
     * Negative distances and distances up to 16 blocks (256) always spawn, and distances beyond 32
     * blocks (1024) never do. In between, a burner spawns when gameTime plus its phase is a
     * multiple of 4. For example, phase 3 spawns at tick 5 (5 + 3 = 8) but not at tick 6. floorMod
     * also handles a negative phase.
     */
    static boolean shouldSpawnPeriodicParticles(
            double distanceSq, long gameTime, int positionPhase) {
        if (distanceSq < 0.0D || distanceSq <= square(NEAR_DISTANCE)) {
            return true;
        }
        if (distanceSq > square(MID_DISTANCE)) {
            return false;
        }
        return Math.floorMod(gameTime + positionPhase, MID_PARTICLE_INTERVAL) == 0;
    }

    public static int updateVisualLod(BlockPos pos, Vec3 cameraPos, int previousLod) {
        double dx = pos.getX() + 0.5D - cameraPos.x;
        double dy = pos.getY() + 0.5D - cameraPos.y;
        double dz = pos.getZ() + 0.5D - cameraPos.z;
        return updateLod(dx * dx + dy * dy + dz * dz, previousLod);
    }

    // The current LOD is kept until the distance moves past a band boundary by the hysteresis margin.
    static int updateLod(double distanceSq, int previousLod) {
        // Values outside 0 to 2, such as an initial -1, take the plain bands with no margin.
        if (previousLod < LOD_NEAR || previousLod > LOD_FAR) {
            return distanceSq <= square(NEAR_DISTANCE) ? LOD_NEAR
                    : distanceSq <= square(MID_DISTANCE) ? LOD_MID : LOD_FAR;
        }
        // From NEAR, the LOD moves to MID beyond 18 blocks (324) and to FAR beyond 34 (1156). A
        // burner at 17 blocks (289) stays NEAR.
        if (previousLod == LOD_NEAR) {
            if (distanceSq > square(MID_DISTANCE + DISTANCE_HYSTERESIS)) {
                return LOD_FAR;
            }
            return distanceSq > square(NEAR_DISTANCE + DISTANCE_HYSTERESIS)
                    ? LOD_MID : LOD_NEAR;
        }
        if (previousLod == LOD_MID) {
            // From MID, the LOD returns to NEAR only below 14 blocks (196).
            if (distanceSq < square(NEAR_DISTANCE - DISTANCE_HYSTERESIS)) {
                return LOD_NEAR;
            }
            return distanceSq > square(MID_DISTANCE + DISTANCE_HYSTERESIS) ? LOD_FAR : LOD_MID;
        }
        // From FAR, the LOD goes to NEAR below 14 blocks and to MID below 30 (900). A burner at 31
        // blocks (961) stays FAR, while a MID burner at 33 blocks stays MID.
        if (distanceSq < square(NEAR_DISTANCE - DISTANCE_HYSTERESIS)) {
            return LOD_NEAR;
        }
        return distanceSq < square(MID_DISTANCE - DISTANCE_HYSTERESIS)
                ? LOD_MID : LOD_FAR;
    }

    private static int square(int value) {
        return value * value;
    }

    /**
     * Spreads the packed position through a 64-bit mixing step and folds it into an int used as a
     * phase. The result can be negative, and callers reduce it with floorMod.
     */
    private static int hashPosition(BlockPos pos) {
        long value = pos.asLong();
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Each snapshot stores both the tick generation it was built in, which controls reuse, and the
     * state generation, which changes only when the fields differ.
     */
    private record PlayerSnapshot(
            ClientLevel level, @Nullable LocalPlayer player, long clientTickGeneration,
            long stateGeneration,
            boolean invisible, double x, double z) {

        private boolean sameState(ClientLevel otherLevel, @Nullable LocalPlayer otherPlayer,
                boolean otherInvisible, double otherX, double otherZ) {
            // Coordinates are compared by their bit patterns, so 0.0 and -0.0 count as different
            // and a NaN matches itself.
            return level == otherLevel
                    && player == otherPlayer
                    && invisible == otherInvisible
                    && Double.doubleToLongBits(x) == Double.doubleToLongBits(otherX)
                    && Double.doubleToLongBits(z) == Double.doubleToLongBits(otherZ);
        }
    }
}
