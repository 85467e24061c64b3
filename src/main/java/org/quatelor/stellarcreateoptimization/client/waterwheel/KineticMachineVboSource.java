/*
 * Supplies the template mesh, light and colour used to build a kinetic machine's VBO. The default
 * methods chain each cacheability query to a broader one: static default-overlay falls back to
 * cacheable default-overlay, which falls back to plain cacheable.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import net.createmod.catnip.render.TemplateMesh;

public interface KineticMachineVboSource {

    TemplateMesh stellar$kineticMachineTemplate();

    boolean stellar$kineticMachineHasCacheableAttributes();

    default boolean stellar$kineticMachineHasCacheableDefaultOverlayAttributes() {
        return stellar$kineticMachineHasCacheableAttributes();
    }

    default boolean stellar$kineticMachineHasStaticDefaultOverlayAttributes() {
        return stellar$kineticMachineHasCacheableDefaultOverlayAttributes();
    }

    default int stellar$kineticMachineEffectiveLight() {
        // Unless overridden, effective light is just the packed light.
        return stellar$kineticMachinePackedLight();
    }

    int stellar$kineticMachinePackedLight();

    int stellar$kineticMachineColor();

    default boolean stellar$kineticMachineHasDefaultColor() {
        // The default colour is opaque white, the same value the VBO builder treats as no tint.
        return stellar$kineticMachineColor() == 0xFFFFFFFF;
    }
}
