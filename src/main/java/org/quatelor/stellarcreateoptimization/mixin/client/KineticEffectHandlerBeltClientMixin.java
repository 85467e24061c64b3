/*
 * Reports whether Create's KineticEffectHandler still needs its client tick by reading its private
 * overstressed timer and effect value, so belt code can skip handlers with nothing to do.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.simibubi.create.content.kinetics.base.KineticEffectHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.quatelor.stellarcreateoptimization.client.belt.BeltKineticEffectAccess;

@Mixin(value = KineticEffectHandler.class, remap = false)
public abstract class KineticEffectHandlerBeltClientMixin implements BeltKineticEffectAccess {
    @Shadow(remap = false) private int overStressedTime;
    @Shadow(remap = false) private float overStressedEffect;

    @Override
    public boolean stellar$requiresClientTick() {
        // The float comparison is exact, so any effect value that is not exactly 0f keeps the
        // handler ticking.
        return overStressedTime > 0 || overStressedEffect != 0f;
    }
}
