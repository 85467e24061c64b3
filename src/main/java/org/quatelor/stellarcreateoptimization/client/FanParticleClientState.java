/*
 * Thins Create fan particles on the client. Callers queue requests during a game tick: each
 * request is kept or dropped by a deterministic sample whose percent depends on distance from the
 * camera. The client tick handler then flushes the kept requests, spawning at most a configured
 * number in a stable priority order. State lives in weak per-level maps and resets whenever the
 * level's game time changes. A per-level, per-tick light colour cache follows the same reset rule.
 */
package org.quatelor.stellarcreateoptimization.client;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class FanParticleClientState {
    /**
     * These are separate salts for the keep-or-drop sample and for the spawn priority, passed with
     * the same position and game time.
     */
    private static final long RETENTION_SALT = 7146057691288625177L;
    private static final long PRIORITY_SALT = -8306560040656073257L;
    /**
     * A stored colour of -1 cannot be told apart from a miss.
     */
    public static final int LIGHT_CACHE_MISS = -1;

    private static final Map<ClientLevel, ParticleTickState> PARTICLE_STATES = new WeakHashMap<>();
    private static final Map<ClientLevel, LightCache> LIGHT_CACHES = new WeakHashMap<>();

    private FanParticleClientState() {
    }

    public static void queue(
        ClientLevel level,
        ParticleOptions particle,
        double x,
        double y,
        double z,
        double velocityX,
        double velocityY,
        double velocityZ
    ) {
        long gameTime = level.getGameTime();
        // The first request seen at a new game time throws away any unflushed requests from an
        // earlier tick and forces the camera to be read again.
        ParticleTickState state = PARTICLE_STATES.computeIfAbsent(level, ignored -> new ParticleTickState());
        if (state.gameTime != gameTime) {
            state.gameTime = gameTime;
            state.requests.clear();
            state.cameraCaptured = false;
            state.cameraAvailable = false;
        }

        // The camera is read at most once per tick and shared by every request in that tick.
        if (!state.cameraCaptured) {
            updateCamera(state);
            state.cameraCaptured = true;
        }

        StellarClientConfig.FanParticleSettings settings = StellarClientConfig.fanParticles();
        int percent = settings.farPercent();
        if (state.cameraAvailable) {
            double dx = x - state.cameraX;
            double dy = y - state.cameraY;
            double dz = z - state.cameraZ;
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            // Example with near distance 16 and mid distance 32: a particle 20 blocks away has a
            // squared distance of 400, which is above 256 and at most 1024, so it uses midPercent.
            percent = distanceSquared <= settings.nearDistance() * settings.nearDistance()
                ? settings.nearPercent()
                : distanceSquared <= settings.midDistance() * settings.midDistance()
                    ? settings.midPercent()
                    : settings.farPercent();
        } else {
            // With no camera position known, every particle is treated as near.
            percent = settings.nearPercent();
        }

        if (!ParticleThrottle.passesDeterministicSample(x, y, z, gameTime, percent, RETENTION_SALT)) {
            return;
        }

        long priority = ParticleThrottle.deterministicValue(x, y, z, gameTime, PRIORITY_SALT);
        state.requests.add(new ParticleRequest(particle, x, y, z, velocityX, velocityY, velocityZ, priority));
    }

    public static void flush(ClientLevel level) {
        ParticleTickState state = PARTICLE_STATES.get(level);
        if (state == null || state.requests.isEmpty()) {
            return;
        }

        // Sort by a deterministic priority so the per-tick cap drops a stable subset.
        state.requests.sort((first, second) -> Long.compareUnsigned(first.priority, second.priority));
        // Sorting happens even when the cap is zero. In that case all requests are simply
        // discarded.
        int spawned = 0;
        int maxParticles = StellarClientConfig.fanParticles().maxPerTick();
        if (maxParticles <= 0) {
            state.requests.clear();
            return;
        }

        // Example with a cap of 3 and 5 requests: the three with the lowest unsigned priority
        // spawn, and the other two are dropped when the list is cleared.
        for (ParticleRequest request : state.requests) {
            level.addParticle(
                request.particle,
                request.x,
                request.y,
                request.z,
                request.velocityX,
                request.velocityY,
                request.velocityZ
            );
            spawned++;
            if (spawned >= maxParticles) {
                break;
            }
        }
        state.requests.clear();
    }

    /**
     * Returns LIGHT_CACHE_MISS if this position has not been cached for the given game time. A
     * different game time empties the cache first.
     */
    public static int getCachedLightColor(ClientLevel level, long gameTime, long blockPos) {
        LightCache cache = LIGHT_CACHES.computeIfAbsent(level, ignored -> new LightCache());
        cache.prepare(gameTime);
        return cache.colors.get(blockPos);
    }

    public static void cacheLightColor(ClientLevel level, long gameTime, long blockPos, int color) {
        LightCache cache = LIGHT_CACHES.computeIfAbsent(level, ignored -> new LightCache());
        cache.prepare(gameTime);
        cache.colors.put(blockPos, color);
    }

    public static void clear(ClientLevel level) {
        PARTICLE_STATES.remove(level);
        LIGHT_CACHES.remove(level);
        // ParticleThrottle keeps its own per-level state, which is cleared alongside this class's.
        ParticleThrottle.clear(level);
    }

    public static void clear() {
        PARTICLE_STATES.clear();
        LIGHT_CACHES.clear();
        ParticleThrottle.clear();
    }

    /**
     * Prefers the main camera's position and falls back to the camera entity. If neither exists,
     * cameraAvailable stays false for the rest of the tick.
     */
    private static void updateCamera(ParticleTickState state) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gameRenderer != null) {
            Camera camera = minecraft.gameRenderer.getMainCamera();
            if (camera != null) {
                Vec3 position = camera.getPosition();
                state.cameraX = position.x;
                state.cameraY = position.y;
                state.cameraZ = position.z;
                state.cameraAvailable = true;
                return;
            }
        }

        Entity cameraEntity = minecraft.getCameraEntity();
        if (cameraEntity != null) {
            Vec3 position = cameraEntity.position();
            state.cameraX = position.x;
            state.cameraY = position.y;
            state.cameraZ = position.z;
            state.cameraAvailable = true;
        }
    }

    private static final class ParticleTickState {
        /**
         * The Long.MIN_VALUE starting value makes the first queue call for a level run the
         * per-tick reset.
         */
        private long gameTime = Long.MIN_VALUE;
        private final List<ParticleRequest> requests = new ArrayList<>();
        /**
         * cameraCaptured records that a lookup was attempted this tick, and cameraAvailable
         * records that the lookup found a position.
         */
        private boolean cameraCaptured;
        private boolean cameraAvailable;
        private double cameraX;
        private double cameraY;
        private double cameraZ;
    }

    private static final class ParticleRequest {
        private final ParticleOptions particle;
        private final double x;
        private final double y;
        private final double z;
        private final double velocityX;
        private final double velocityY;
        private final double velocityZ;
        private final long priority;

        private ParticleRequest(
            ParticleOptions particle,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            long priority
        ) {
            this.particle = particle;
            this.x = x;
            this.y = y;
            this.z = z;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.velocityZ = velocityZ;
            this.priority = priority;
        }
    }

    // Per-tick light colour cache; entries are dropped whenever the game time changes.
    private static final class LightCache {
        /**
         * The Long.MIN_VALUE starting value makes the first prepare call adopt the caller's game
         * time.
         */
        private long gameTime = Long.MIN_VALUE;
        private final Long2IntOpenHashMap colors = new Long2IntOpenHashMap();

        private LightCache() {
            colors.defaultReturnValue(LIGHT_CACHE_MISS);
        }

        private void prepare(long gameTime) {
            if (this.gameTime == gameTime) {
                return;
            }
            this.gameTime = gameTime;
            colors.clear();
        }
    }
}
