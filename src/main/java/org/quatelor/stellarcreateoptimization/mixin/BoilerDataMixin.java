/*
 * Lets the boiler's tick run only once per configured number of calls and cancels the rest at
 * HEAD. A pending heat level update always runs the tick and restarts the count. require = 0 lets
 * loading continue if the target is absent.
 */
package org.quatelor.stellarcreateoptimization.mixin;

import com.simibubi.create.content.fluids.tank.BoilerData;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.config.StellarServerConfig;

@Mixin(value = BoilerData.class, remap = false)
public abstract class BoilerDataMixin {
    @Shadow
    public boolean needsHeatLevelUpdate;

    @Unique
    private int stellar$tickCounter = 0;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0)
    private void stellar$throttleBoilerTick(FluidTankBlockEntity controller, CallbackInfo ci) {
        int tickRate = StellarServerConfig.boilerTickRate();

        // Never skip when the boiler needs to do work it's flagged for.
        if (needsHeatLevelUpdate) {
            stellar$tickCounter = 0;
            return;
        }

        // Skip ticks until the configured rate is reached.
        stellar$tickCounter++;
        // With rate 4, calls one to three are cancelled and the fourth runs and resets the
        // counter. A rate of 1 or less never cancels.
        if (stellar$tickCounter < tickRate) {
            ci.cancel();
        } else {
            stellar$tickCounter = 0;
        }
    }
}
