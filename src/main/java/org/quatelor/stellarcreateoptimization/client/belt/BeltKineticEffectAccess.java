/*
 * Exposes two belt values: whether a client tick is required, and an overstressed-effect amount.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

public interface BeltKineticEffectAccess {
    boolean stellar$requiresClientTick();

    float stellar$getOverStressedEffect();
}
