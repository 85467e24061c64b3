package org.quatelor.stellarcreateoptimization.logistics.chute;

/**
 * Implemented by ChuteBlockEntityMixin so the block and SmartBlockEntity mixins can reach a
 * chute's optimization state.
 */
public interface ChuteOptimizationAccess {
    /**
     * Recomputes whether the chute's behaviours need ticking.
     */
    void stellar$refreshBehaviourTickPolicy();

    /**
     * Called when the block directly above the chute changed.
     */
    void stellar$invalidateAboveCapabilityCache();
}
