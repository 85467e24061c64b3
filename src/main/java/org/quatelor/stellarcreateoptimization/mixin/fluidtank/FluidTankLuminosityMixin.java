/*
 * Filters fluid stack change callbacks on fluid tanks: the original handler runs only when the
 * light level derived from the new fluid, the fill state, or the force flag has changed. Otherwise
 * it is cancelled, and a client-side controller just eases its displayed fluid level toward the
 * current fill. The cached values start at -1 and are set back to -1 when the controller is
 * removed, acting as sentinels that make the next comparison register a change.
 */
package org.quatelor.stellarcreateoptimization.mixin.fluidtank;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FluidTankBlockEntity.class, remap = false)
public abstract class FluidTankLuminosityMixin {

    @Shadow protected int luminosity;
    @Shadow protected boolean forceFluidLevelUpdate;
    @Shadow protected int width;
    @Shadow protected int height;

    @Unique
    private int stellar$lastFluidLuminosity = -1;
    @Unique
    private float stellar$lastFillState = -1f;

    @Inject(method = "onFluidStackChanged", at = @At("HEAD"), cancellable = true, require = 0)
    private void stellar$checkLuminosityChange(FluidStack newFluidStack, CallbackInfo ci) {
        FluidTankBlockEntity self = (FluidTankBlockEntity) (Object) this;
        // Without a level the original handler runs unchanged.
        if (!self.hasLevel()) return;

        // Light level divided by 1.2 and truncated; a level of 15 gives 12.
        int newLuminosity = (int) (newFluidStack.getFluid().getFluidType().getLightLevel(newFluidStack) / 1.2f);
        float currentFillState = self.getFillState();

        boolean luminosityChanged = stellar$lastFluidLuminosity != newLuminosity;
        // Fill changes of 0.01 or less count as unchanged, so a move from 0.500 to 0.505 is
        // skipped.
        boolean fillStateChanged = Math.abs(stellar$lastFillState - currentFillState) > 0.01f;

        if (luminosityChanged || fillStateChanged || forceFluidLevelUpdate) {
            stellar$lastFluidLuminosity = newLuminosity;
            stellar$lastFillState = currentFillState;
        } else {
            // Nothing relevant changed: only move the client fluid level and skip the full update
            if (self.getLevel().isClientSide && self.isController()) {
                stellar$updateFluidLevelOnly(self, currentFillState);
            }
            ci.cancel();
        }
    }

    @Unique
    private void stellar$updateFluidLevelOnly(FluidTankBlockEntity self, float fillState) {
        if (self.getFluidLevel() != null) {
            self.getFluidLevel().chase(fillState, 0.5, LerpedFloat.Chaser.EXP);
        }
    }

    @Inject(method = "removeController", at = @At("HEAD"), require = 0)
    private void stellar$resetLuminosityCache(boolean keepFluids, CallbackInfo ci) {
        stellar$lastFluidLuminosity = -1;
        stellar$lastFillState = -1f;
    }
}
