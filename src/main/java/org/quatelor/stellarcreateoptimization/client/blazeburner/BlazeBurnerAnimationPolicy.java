package org.quatelor.stellarcreateoptimization.client.blazeburner;

/**
 * Decides whether a blaze burner's animation tick can be skipped because it would change nothing.
 */
public final class BlazeBurnerAnimationPolicy {

    private BlazeBurnerAnimationPolicy() {
    }

    /**
     * True only when both chasers are settled on the targets the tick would set again. An active
     * head faces its fixed angle; an idle head follows the player, so the player state must be
     * unchanged.
     */
    public static boolean shouldSkip(
            boolean initialized,
            boolean active,
            boolean lastActive,
            long playerGeneration,
            long lastPlayerGeneration,
            boolean headAngleSettled,
            boolean headAnimationSettled,
            float headAngleChaseTarget,
            float headAnimationChaseTarget,
            float activeAngleTarget) {
        if (!initialized || active != lastActive || !headAngleSettled || !headAnimationSettled) {
            return false;
        }
        if (headAnimationChaseTarget != (active ? 1f : 0f)) {
            return false;
        }
        return active
                ? headAngleChaseTarget == activeAngleTarget
                : playerGeneration == lastPlayerGeneration;
    }
}
