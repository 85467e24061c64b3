/*
 * Lets the tracker tell a fan that its cached air current is stale.
 */
package org.quatelor.stellarcreateoptimization.kinetics.fan;

public interface FanOptimizationAccess {
    void stellar$markAirCurrentDirty();
}
