/*
 * Decides, for each render, whether a factory panel's filter item is skipped. During a shader
 * shadow pass the choice rests on one setting. Otherwise, with the main LOD enabled, a retention
 * percentage is picked from the camera entity's distance to the block centre. A hash of the block
 * position then decides whether this panel falls inside that percentage, so the same panels stay
 * visible from frame to frame.
 */
package org.quatelor.stellarcreateoptimization.client.factorypanel;

import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class FactoryPanelFilterItemRenderPolicy {
    private FactoryPanelFilterItemRenderPolicy() {
    }

    public static boolean shouldSkip(FactoryPanelBlockEntity blockEntity) {
        StellarClientConfig.FactoryPanelFilterItemSettings settings = StellarClientConfig.factoryPanelFilterItems();
        if (ShadersModHelper.isRenderingShadowPass()) {
            return !settings.renderInShaderShadows();
        }
        // Virtual, level-less or removed block entities always render, and so does everything when
        // the LOD is disabled.
        if (!settings.mainLodEnabled() || blockEntity.isVirtual() || !blockEntity.hasLevel() || blockEntity.isRemoved()) {
            return false;
        }

        Entity cameraEntity = Minecraft.getInstance().getCameraEntity();
        if (cameraEntity == null || cameraEntity.level() != blockEntity.getLevel()) {
            return false;
        }

        Vec3 camera = cameraEntity.position();
        double distanceSquared = camera.distanceToSqr(Vec3.atCenterOf(blockEntity.getBlockPos()));
        int retention = retentionPercent(distanceSquared, settings);
        return !keep(blockEntity.getBlockPos().asLong(), retention);
    }

    private static int retentionPercent(double distanceSquared,
            StellarClientConfig.FactoryPanelFilterItemSettings settings) {
        // Far is checked before mid, so beyond farDistance farPercent applies even if midDistance
        // is larger; inside midDistance everything renders.
        if (distanceSquared >= squared(settings.farDistance())) {
            return settings.farPercent();
        }
        if (distanceSquared >= squared(settings.midDistance())) {
            return settings.midPercent();
        }
        return 100;
    }

    /**
     * Example: at 30 percent, a panel renders when its mixed position value mod 100 is 0 to 29,
     * which is about 30 percent of panels.
     */
    private static boolean keep(long stableKey, int percent) {
        if (percent <= 0) {
            return false;
        }
        if (percent >= 100) {
            return true;
        }
        // Stable pseudo-random threshold derived from the block position.
        return Long.remainderUnsigned(mix64(stableKey), 100L) < percent;
    }

    private static double squared(int distance) {
        return (double) distance * distance;
    }

    private static long mix64(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }
}
