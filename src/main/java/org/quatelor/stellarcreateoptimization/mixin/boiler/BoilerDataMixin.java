/*
 * Throttles the boiler's per-tick update by cancelling the tick at its start until a per-instance
 * counter reaches the configured rate, so the full logic runs only once in that many calls; a
 * pending heat level update bypasses the throttle and restarts the count.
 */
package org.quatelor.stellarcreateoptimization.mixin.boiler;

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
        // A pending heat level update always runs the full tick
        if (needsHeatLevelUpdate) {
            stellar$tickCounter = 0;
            return;
        }

        stellar$tickCounter++;
        // With a rate of 4, calls one to three cancel and the fourth runs and resets the count to
        // 0; a rate of 1 or less never cancels.
        if (stellar$tickCounter < tickRate) {
            ci.cancel();
            return;
        }
        stellar$tickCounter = 0;
    }
}
