/*
 * Caps chute particles per level per game tick. queue collects requests until the configured
 * budget is full, then keeps those closest to the camera, breaking ties with a deterministic value
 * from position and time. flush, called from the client tick, spawns the kept requests and empties
 * the list. State is kept per ClientLevel, and the camera is sampled once per game tick, so every
 * request in a tick is ranked against the same point.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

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

import org.quatelor.stellarcreateoptimization.client.particle.ParticleThrottle;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class ChuteParticleClientState {
    /**
     * Salt mixed into the tie-break value for chute particles.
     */
    private static final long PRIORITY_SALT = 7640891576956012809L;
    /**
     * Weak keys let a level's state go once the level is no longer referenced; unload and logout
     * also remove it explicitly.
     */
    private static final Map<ClientLevel, ParticleTickState> PARTICLE_STATES = new WeakHashMap<>();

    private ChuteParticleClientState() {
    }

    public static void queue(ClientLevel level, ParticleOptions particle, double x, double y, double z,
            double velocityX, double velocityY, double velocityZ) {
        int maxParticles = StellarClientConfig.chuteParticles().maxPerTick();
        // A budget of zero or less drops every particle.
        if (maxParticles <= 0) {
            return;
        }

        long gameTime = level.getGameTime();
        ParticleTickState state = PARTICLE_STATES.computeIfAbsent(level, ignored -> new ParticleTickState());
        // The first request of a new game tick drops anything not yet flushed and samples the
        // camera again.
        if (state.gameTime != gameTime) {
            state.gameTime = gameTime;
            state.requests.clear();
            updateCamera(state);
        }
        // Without a camera every distance is 0, so the ranking rests only on the tie-break value.
        double distanceSquared = 0;
        if (state.cameraAvailable) {
            double dx = x - state.cameraX;
            double dy = y - state.cameraY;
            double dz = z - state.cameraZ;
            distanceSquared = dx * dx + dy * dy + dz * dz;
        }
        long priority = ParticleThrottle.deterministicValue(x, y, z, gameTime, PRIORITY_SALT);
        if (state.requests.size() < maxParticles) {
            state.requests.add(new ParticleRequest(particle, x, y, z, velocityX, velocityY, velocityZ,
                    distanceSquared, priority));
            return;
        }

        // Budget is full: replace the lowest-priority request if the new one ranks higher.
        int furthestIndex = 0;
        // The scan finds the worst-ranked request: whenever the current pick outranks entry i, i
        // becomes the pick. Example: with a budget of 2 holding distances 4 and 9, the 9 entry is
        // picked; a new request at distance 1 replaces it, while one at 16 is dropped.
        for (int i = 1; i < state.requests.size(); i++) {
            if (hasHigherPriority(state.requests.get(furthestIndex), state.requests.get(i))) {
                furthestIndex = i;
            }
        }
        if (hasHigherPriority(distanceSquared, priority, state.requests.get(furthestIndex))) {
            state.requests.set(furthestIndex, new ParticleRequest(particle, x, y, z, velocityX, velocityY, velocityZ,
                    distanceSquared, priority));
        }
    }

    public static void flush(ClientLevel level) {
        ParticleTickState state = PARTICLE_STATES.get(level);
        if (state == null || state.requests.isEmpty()) {
            return;
        }
        // A budget lowered to zero after queuing discards the pending requests.
        if (StellarClientConfig.chuteParticles().maxPerTick() <= 0) {
            state.requests.clear();
            return;
        }
        for (ParticleRequest request : state.requests) {
            level.addParticle(request.particle, request.x, request.y, request.z,
                    request.velocityX, request.velocityY, request.velocityZ);
        }
        state.requests.clear();
    }

    public static void clear(ClientLevel level) {
        PARTICLE_STATES.remove(level);
    }

    public static void clear() {
        PARTICLE_STATES.clear();
    }

    private static void updateCamera(ParticleTickState state) {
        // Prefers the renderer's main camera, then falls back to the camera entity; if neither
        // exists, cameraAvailable stays false.
        state.cameraAvailable = false;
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

    private static boolean hasHigherPriority(ParticleRequest first, ParticleRequest second) {
        return hasHigherPriority(first.distanceSquared, first.priority, second);
    }

    private static boolean hasHigherPriority(double distanceSquared, long priority, ParticleRequest other) {
        // Smaller squared distance ranks higher. On equal distance, the smaller value compared as
        // unsigned wins, so the same inputs always rank the same way.
        int distanceComparison = Double.compare(distanceSquared, other.distanceSquared);
        if (distanceComparison != 0) {
            return distanceComparison < 0;
        }
        return Long.compareUnsigned(priority, other.priority) < 0;
    }

    private static final class ParticleTickState {
        /**
         * Long.MIN_VALUE makes the first queue call treat its tick as new.
         */
        private long gameTime = Long.MIN_VALUE;
        private final List<ParticleRequest> requests = new ArrayList<>();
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
        private final double distanceSquared;
        private final long priority;

        private ParticleRequest(ParticleOptions particle, double x, double y, double z,
                double velocityX, double velocityY, double velocityZ, double distanceSquared, long priority) {
            this.particle = particle;
            this.x = x;
            this.y = y;
            this.z = z;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.velocityZ = velocityZ;
            this.distanceSquared = distanceSquared;
            this.priority = priority;
        }
    }
}
