/*
 * Decides whether a factory panel's filter item is left out of rendering. During a shader shadow
 * pass the answer comes only from the shadow setting. Otherwise a panel that is real, loaded, not
 * removed and in the camera entity's level gets a retention percent from its distance, and a hash
 * of its block position decides whether it is kept. Any other panel is never skipped.
 */
package org.quatelor.stellarcreateoptimization.client;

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

        // Returning false here means the panel renders normally, so a disabled LOD setting or an
        // unusual block entity is never thinned.
        if (!settings.mainLodEnabled() || blockEntity.isVirtual() || !blockEntity.hasLevel() || blockEntity.isRemoved()) {
            return false;
        }

        Entity cameraEntity = Minecraft.getInstance().getCameraEntity();
        if (cameraEntity == null || cameraEntity.level() != blockEntity.getLevel()) {
            return false;
        }

        Vec3 camera = cameraEntity.position();
        double distanceSquared = camera.distanceToSqr(Vec3.atCenterOf(blockEntity.getBlockPos()));
        // Example with mid distance 32 and far distance 64: a panel 40 blocks away has a squared
        // distance of 1600, which is at least 1024 but below 4096, so it gets midPercent.
        int retention = retentionPercent(distanceSquared, settings);
        return !keep(blockEntity.getBlockPos().asLong(), retention);
    }

    private static int retentionPercent(
        double distanceSquared,
        StellarClientConfig.FactoryPanelFilterItemSettings settings
    ) {
        if (distanceSquared >= squared(settings.farDistance())) {
            return settings.farPercent();
        }
        if (distanceSquared >= squared(settings.midDistance())) {
            return settings.midPercent();
        }
        return 100;
    }

    // Keeps a stable subset of panels per position, so the same panels stay visible between frames.
    private static boolean keep(long stableKey, int percent) {
        if (percent <= 0) {
            return false;
        }
        if (percent >= 100) {
            return true;
        }
        // The result depends only on the position, so one panel gets the same answer every frame.
        // For example, with percent 30 a panel is kept when its mixed key modulo 100 is 0 to 29.
        return Long.remainderUnsigned(mix64(stableKey), 100L) < percent;
    }

    /**
     * The cast happens before the multiply so a large configured distance cannot overflow int
     * arithmetic.
     */
    private static double squared(int distance) {
        return (double) distance * distance;
    }

    /**
     * Shift-xor and multiply rounds spread every input bit across the result, so neighbouring
     * block positions land on unrelated remainders.
     */
    private static long mix64(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }
}
