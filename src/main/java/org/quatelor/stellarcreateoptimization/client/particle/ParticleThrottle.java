package org.quatelor.stellarcreateoptimization.client.particle;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class ParticleThrottle {
    private static final Map<ClientLevel, EnumMap<Channel, TickBudget>> BUDGETS = new WeakHashMap<>();

    private ParticleThrottle() {
    }

    public static boolean allow(ClientLevel level, Channel channel, double x, double y, double z,
            Settings settings, long salt) {
        return allow(level, channel, x, y, z, settings, salt, 1);
    }

    public static boolean allow(ClientLevel level, Channel channel, double x, double y, double z,
            Settings settings, long salt, int cost) {
        int maxPerTick = settings.maxPerTick();
        if (maxPerTick <= 0 || cost <= 0 || cost > maxPerTick) {
            return false;
        }

        long gameTime = level.getGameTime();
        EnumMap<Channel, TickBudget> levelBudgets =
                BUDGETS.computeIfAbsent(level, ignored -> new EnumMap<>(Channel.class));
        TickBudget budget = levelBudgets.computeIfAbsent(channel, ignored -> new TickBudget());
        if (budget.gameTime != gameTime) {
            budget.gameTime = gameTime;
            budget.accepted = 0;
        }
        if (budget.accepted > maxPerTick - cost) {
            return false;
        }

        double distanceSquared = distanceSquaredToCamera(x, y, z);
        int percent = settings.nearPercent();
        if (!Double.isNaN(distanceSquared)) {
            percent = distanceSquared <= square(settings.nearDistance())
                    ? settings.nearPercent()
                    : distanceSquared <= square(settings.midDistance())
                            ? settings.midPercent()
                            : settings.farPercent();
        }
        if (!passesDeterministicSample(x, y, z, gameTime, percent, salt)) {
            return false;
        }

        budget.accepted += cost;
        return true;
    }

    public static boolean isWithinCameraDistance(double x, double y, double z, int maxDistance) {
        if (maxDistance <= 0) {
            return true;
        }
        double distanceSquared = distanceSquaredToCamera(x, y, z);
        return Double.isNaN(distanceSquared) || distanceSquared <= square(maxDistance);
    }

    public static boolean passesDeterministicSample(double x, double y, double z, long gameTime,
            int percent, long salt) {
        if (percent <= 0) {
            return false;
        }
        if (percent >= 100) {
            return true;
        }
        return Long.remainderUnsigned(deterministicValue(x, y, z, gameTime, salt), 100L) < percent;
    }

    public static long deterministicValue(double x, double y, double z, long gameTime, long salt) {
        long value = gameTime * 0x9E3779B97F4A7C15L;
        value ^= Double.doubleToLongBits(x) * 0xBF58476D1CE4E5B9L;
        value ^= Double.doubleToLongBits(y) * 0x94D049BB133111EBL;
        value ^= Double.doubleToLongBits(z) * -2960836687051489901L;
        value ^= salt;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    public static void clear(ClientLevel level) {
        BUDGETS.remove(level);
    }

    public static void clear() {
        BUDGETS.clear();
    }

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
        private long gameTime = Long.MIN_VALUE;
        private int accepted;
    }

}
