/*
 * Decides on the client whether a particle emission may go ahead. It combines a per-level,
 * per-channel cap on the weight accepted each game tick with a sampling percentage that depends on
 * distance. allow reads the caller's Settings and resets the channel's budget when game time
 * changes. It then picks the near, mid or far percent from the squared distance to the camera, and
 * charges the weight only if the deterministic sample passes. The sample hashes position, game
 * time and salt, so identical inputs always get the same answer. clear drops the budgets for one
 * level or for all levels.
 */
package org.quatelor.stellarcreateoptimization.client;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class ParticleThrottle {
    /**
     * One budget per channel for each level, both created lazily by allow. WeakHashMap holds its
     * level keys weakly, so an unloaded level's entry can be collected even without clear.
     */
    private static final Map<ClientLevel, EnumMap<Channel, TickBudget>> BUDGETS = new WeakHashMap<>();

    private ParticleThrottle() {
    }

    public static boolean allow(ClientLevel level, Channel channel, double x, double y, double z, Settings settings, long salt) {
        // Charges a weight of one.
        return allow(level, channel, x, y, z, settings, salt, 1);
    }

    public static boolean allow(ClientLevel level, Channel channel, double x, double y, double z, Settings settings, long salt, int weight) {
        int maxAccepted = settings.maxPerTick();
        // Rejects outright when the cap is zero or negative, or when one emission outweighs the
        // whole tick, e.g. max 4 with weight 5.
        if (maxAccepted <= 0 || weight <= 0 || weight > maxAccepted) {
            return false;
        }

        long gameTime = level.getGameTime();
        TickBudget budget = BUDGETS.computeIfAbsent(level, ignored -> new EnumMap<>(Channel.class))
                .computeIfAbsent(channel, ignored -> new TickBudget());
        // The budget resets lazily on the first call in a new tick. Any change of game time resets
        // it, including time going backwards.
        if (budget.gameTime != gameTime) {
            budget.gameTime = gameTime;
            budget.accepted = 0;
        }
        // Written as accepted > max - weight, which cannot overflow because weight lies in 1..max.
        // With max 10, accepted 8 and weight 3, 8 > 7 rejects.
        if (budget.accepted > maxAccepted - weight) {
            return false;
        }

        // With no camera the distance is NaN, and the near percent applies.
        int samplePercent = settings.nearPercent();
        double distanceSqr = distanceSquaredToCamera(x, y, z);
        if (!Double.isNaN(distanceSqr)) {
            // Compares squared distances, so no square root is needed. With near 16 and mid 32, a
            // particle 20 blocks away (400) exceeds 256 but not 1024, so it gets midPercent.
            if (distanceSqr > square(settings.nearDistance())) {
                samplePercent = distanceSqr > square(settings.midDistance()) ? settings.farPercent() : settings.midPercent();
            } else {
                samplePercent = settings.nearPercent();
            }
        }
        // Weight is charged only after the sample passes, so rejected particles consume no budget.
        if (!passesDeterministicSample(x, y, z, gameTime, samplePercent, salt)) {
            return false;
        }

        budget.accepted += weight;
        return true;
    }

    public static boolean isWithinCameraDistance(double x, double y, double z, int maxDistance) {
        // A non-positive limit disables the check, and an unknown camera counts as in range.
        if (maxDistance <= 0) {
            return true;
        }
        double distanceSqr = distanceSquaredToCamera(x, y, z);
        return Double.isNaN(distanceSqr) || distanceSqr <= square(maxDistance);
    }

    public static boolean passesDeterministicSample(double x, double y, double z, long gameTime, int percent, long salt) {
        // Unsigned remainder gives 0..99, so a percent of 0 or below never passes and 100 or above
        // always passes.
        return Long.remainderUnsigned(deterministicValue(x, y, z, gameTime, salt), 100L) < percent;
    }

    public static long deterministicValue(double x, double y, double z, long gameTime, long salt) {
        // Mixes game time, each coordinate's raw bit pattern and the salt, then runs
        // shift-xor-multiply rounds to spread the bits. 0.0 and -0.0 have different bits, so they
        // hash differently.
        long value = gameTime * 0x9E3779B97F4A7C15L;
        value ^= Double.doubleToLongBits(x) * 0xBF58476D1CE4E5B9L;
        value ^= Double.doubleToLongBits(y) * 0x94D049BB133111EBL;
        value ^= Double.doubleToLongBits(z) * 0xD6E8FEB86659FD93L;
        value ^= salt;
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return value;
    }

    public static void clear(ClientLevel level) {
        BUDGETS.remove(level);
    }

    public static void clear() {
        BUDGETS.clear();
    }

    /**
     * Uses the render camera first and the camera entity second. NaN means neither exists.
     */
    private static double distanceSquaredToCamera(double x, double y, double z) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gameRenderer != null) {
            Camera camera = minecraft.gameRenderer.getMainCamera();
            if (camera != null) {
                return camera.getPosition().distanceToSqr(x, y, z);
            }
        }
        Entity cameraEntity = minecraft.getCameraEntity();
        if (cameraEntity != null) {
            return cameraEntity.position().distanceToSqr(x, y, z);
        }
        return Double.NaN;
    }

    private static double square(int value) {
        // Squared in double, so large configured distances cannot overflow int.
        return (double) value * value;
    }

    public enum Channel {
        CRUSHING_WHEEL,
        STEAM_JET
    }

    public interface Settings {
        int maxPerTick();

        int nearDistance();

        int midDistance();

        int nearPercent();

        int midPercent();

        int farPercent();
    }

    private static final class TickBudget {
        /**
         * Starting at Long.MIN_VALUE forces a reset on first use.
         */
        private long gameTime = Long.MIN_VALUE;
        private int accepted;
    }
}
