package org.quatelor.stellarcreateoptimization.mixin.client.belt;

import com.simibubi.create.content.kinetics.base.KineticEffectHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.quatelor.stellarcreateoptimization.client.belt.BeltKineticEffectAccess;

@Mixin(KineticEffectHandler.class)
public abstract class KineticEffectHandlerBeltClientMixin implements BeltKineticEffectAccess {
    @Shadow(remap = false) private int overStressedTime;
    @Shadow(remap = false) private float overStressedEffect;

    /**
     * The belt needs client ticks while the overstress timer runs or the effect has not yet
     * reached exactly zero.
     */
    @Override
    public boolean stellar$requiresClientTick() {
        return this.overStressedTime > 0 || this.overStressedEffect != 0f;
    }

    @Override
    public float stellar$getOverStressedEffect() {
        return this.overStressedEffect;
    }
}
