/*
 * Throttles fan particles per client level. queue filters each spawn request by a distance-based
 * sample and keeps at most maxPerTick requests per tick, evicting the lowest-ranked one when full.
 * flush then spawns the survivors best-first at the end of the client tick. State resets whenever
 * the game time or the client tick counter moves, so beginClientTick must run before queueing and
 * flush must run after. A separate per-game-tick cache stores block light colours by packed
 * position.
 */
package org.quatelor.stellarcreateoptimization.client.fan;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.quatelor.stellarcreateoptimization.client.particle.ParticleThrottle;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class FanParticleClientState {
    private static final long RETENTION_SALT = 0x632be59bd9b4e019L;
    private static final long PRIORITY_SALT = -8306560040656073257L;
    public static final int LIGHT_CACHE_MISS = -1;
    /**
     * A smaller unsigned priority ranks first, and an earlier sequence breaks ties;
     * WORST_REQUEST_FIRST reverses this so the queue head is the request to evict.
     */
    private static final Comparator<ParticleRequest> BEST_REQUEST_FIRST = FanParticleClientState::compareRequests;
    private static final Comparator<ParticleRequest> WORST_REQUEST_FIRST = (first, second) -> compareRequests(second, first);

    /**
     * Weak keys mean these maps do not keep an unloaded level's state alive.
     */
    private static final Map<ClientLevel, ParticleTickState> PARTICLE_STATES = new WeakHashMap<>();
    private static final Map<ClientLevel, LightCache> LIGHT_CACHES = new WeakHashMap<>();
    /**
     * Advanced by beginClientTick; together with game time it decides when per-tick state is
     * reset.
     */
    private static long clientTick;

    private FanParticleClientState() {
    }

    public static void beginClientTick() {
        clientTick++;
    }

    public static void queue(ClientLevel level, ParticleOptions particle, double x, double y, double z,
                             double velocityX, double velocityY, double velocityZ) {
        long gameTime = level.getGameTime();
        ParticleTickState state = PARTICLE_STATES.computeIfAbsent(level, ignored -> new ParticleTickState());
        StellarClientConfig.FanParticleSettings settings = StellarClientConfig.fanParticles();
        state.prepare(gameTime, clientTick, settings.maxPerTick());
        // A configured maximum of zero or less drops every request.
        if (state.maxParticles <= 0) {
            return;
        }

        // The camera position is read once per tick and reused for every later request in that
        // tick.
        if (!state.cameraCaptured) {
            updateCamera(state);
            state.cameraCaptured = true;
        }

        int percent = settings.farPercent();
        if (state.cameraAvailable) {
            double dx = x - state.cameraX;
            double dy = y - state.cameraY;
            double dz = z - state.cameraZ;
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            // Example with near 16 and mid 32: a particle 20 blocks away (400 squared) gets
            // midPercent. Without a camera, nearPercent is used.
            percent = distanceSquared <= settings.nearDistance() * settings.nearDistance()
                    ? settings.nearPercent()
                    : distanceSquared <= settings.midDistance() * settings.midDistance()
                    ? settings.midPercent()
                    : settings.farPercent();
        } else {
            percent = settings.nearPercent();
        }
        if (!ParticleThrottle.passesDeterministicSample(x, y, z, gameTime, percent, RETENTION_SALT)) {
            return;
        }

        long priority = ParticleThrottle.deterministicValue(x, y, z, gameTime, PRIORITY_SALT);
        // sequence breaks priority ties in favour of earlier requests; it restarts at zero each
        // tick.
        long sequence = state.nextSequence++;
        if (state.requests == null) {
            // Created lazily, with an initial capacity of at most 64.
            state.requests = new PriorityQueue<>(Math.min(state.maxParticles, 64), WORST_REQUEST_FIRST);
        }
        // When the queue is full, a new request enters only if it ranks better than the current
        // worst. Example with max 2 holding priorities 5 and 9: priority 7 evicts 9, while 10, or
        // another 9 with its later sequence, is dropped.
        if (state.requests.size() >= state.maxParticles) {
            ParticleRequest worst = state.requests.peek();
            if (compareRequests(priority, sequence, worst.priority, worst.sequence) >= 0) {
                return;
            }
            state.requests.poll();
        }

        state.requests.add(new ParticleRequest(particle, x, y, z, velocityX, velocityY, velocityZ, priority, sequence));
    }

    public static void flush(ClientLevel level) {
        ParticleTickState state = PARTICLE_STATES.get(level);
        if (state == null) {
            return;
        }
        // A state whose tick is not the current one holds requests from an earlier tick. They are
        // discarded rather than spawned late, and the reset fields force a full prepare next time.
        if (state.clientTick != clientTick) {
            state.discardRequests();
            return;
        }
        if (state.requests == null || state.requests.isEmpty()) {
            return;
        }

        // PriorityQueue iteration order is unspecified, so a sorted copy is used to spawn requests
        // best-first.
        List<ParticleRequest> ordered = new ArrayList<>(state.requests);
        ordered.sort(BEST_REQUEST_FIRST);
        for (ParticleRequest request : ordered) {
            level.addParticle(request.particle, request.x, request.y, request.z,
                    request.velocityX, request.velocityY, request.velocityZ);
        }
        state.requests.clear();
    }

    /**
     * Returns LIGHT_CACHE_MISS unless a colour was stored for this position during the same game
     * time; a new game time clears the cache first.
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

    /**
     * Also clears ParticleThrottle's data for the level.
     */
    public static void clear(ClientLevel level) {
        PARTICLE_STATES.remove(level);
        LIGHT_CACHES.remove(level);
        ParticleThrottle.clear(level);
    }

    public static void clear() {
        PARTICLE_STATES.clear();
        LIGHT_CACHES.clear();
        ParticleThrottle.clear();
    }

    /**
     * Prefers the main camera's position and falls back to the camera entity's; if neither exists,
     * cameraAvailable stays false.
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

    private static int compareRequests(ParticleRequest first, ParticleRequest second) {
        return compareRequests(first.priority, first.sequence, second.priority, second.sequence);
    }

    private static int compareRequests(long firstPriority, long firstSequence,
                                       long secondPriority, long secondSequence) {
        int priorityComparison = Long.compareUnsigned(firstPriority, secondPriority);
        return priorityComparison != 0 ? priorityComparison : Long.compare(firstSequence, secondSequence);
    }

    private static final class ParticleTickState {
        private long gameTime = Long.MIN_VALUE;
        private long clientTick = Long.MIN_VALUE;
        private PriorityQueue<ParticleRequest> requests;
        private int maxParticles;
        private long nextSequence;
        private boolean cameraCaptured;
        private boolean cameraAvailable;
        private double cameraX;
        private double cameraY;
        private double cameraZ;

        /**
         * Resets the per-tick fields only when game time or client tick differs from the last
         * call. A changed maximum drops the queue so it is recreated with a capacity matching the
         * new limit.
         */
        private void prepare(long gameTime, long currentClientTick, int configuredMaxParticles) {
            if (this.gameTime == gameTime && clientTick == currentClientTick) {
                return;
            }
            if (requests != null) {
                requests.clear();
            }
            if (maxParticles != configuredMaxParticles) {
                requests = null;
            }
            this.gameTime = gameTime;
            clientTick = currentClientTick;
            maxParticles = configuredMaxParticles;
            nextSequence = 0L;
            cameraCaptured = false;
            cameraAvailable = false;
        }

        private void discardRequests() {
            if (requests != null) {
                requests.clear();
            }
            gameTime = Long.MIN_VALUE;
            clientTick = Long.MIN_VALUE;
        }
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
        private final long sequence;

        private ParticleRequest(ParticleOptions particle, double x, double y, double z,
                                double velocityX, double velocityY, double velocityZ, long priority,
                                long sequence) {
            this.particle = particle;
            this.x = x;
            this.y = y;
            this.z = z;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.velocityZ = velocityZ;
            this.priority = priority;
            this.sequence = sequence;
        }

    }

    /**
     * defaultReturnValue makes get return LIGHT_CACHE_MISS for positions that were not stored.
     */
    private static final class LightCache {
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
