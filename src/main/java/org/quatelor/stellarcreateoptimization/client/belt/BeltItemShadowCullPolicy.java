package org.quatelor.stellarcreateoptimization.client.belt;

/**
 * Pure policy for the shader shadow-pass distance of Create belt items.
 *
 * <p>The configured distance is clamped to the range from zero to a hard cap. No state is stored.</p>
 */
public final class BeltItemShadowCullPolicy {
    public static final int HARD_DISTANCE_CAP = 12;

    private BeltItemShadowCullPolicy() {
    }

    /**
     * Clamped to 0..12: -5 gives 0, 40 gives 12. Zero drops every belt item in the shadow pass.
     */
    public static int effectiveDistance(int configuredDistance) {
        return Math.min(Math.max(configuredDistance, 0), HARD_DISTANCE_CAP);
    }
}
