package org.quatelor.stellarcreateoptimization.client.blazeburner;

/**
 * Implemented by burners that cache isValidBlockAbove; called when the block above them changes.
 */
public interface BlazeBurnerBlockAboveCacheAccess {

    void stellar$invalidateBlockAbove();
}
