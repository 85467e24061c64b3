/*
 * Exposes an over-stressed effect value and a replaceable, untyped VBO handle slot.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

public interface KineticMachineVboHandleAccess {

    float stellar$getOverStressedEffect();

    Object stellar$getKineticMachineVboHandles();

    void stellar$setKineticMachineVboHandles(Object handles);
}
