/*
 * Replaces the ServerSpeedProvider.get() call inside belt inventory ticks with
 * BeltClientTickCache.serverSpeed for the belt's level. The original provider call is never made
 * from this site, so each belt ticked reads whatever speed that cache returns for its level.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.belt.BeltClientTickCache;

@Mixin(value = BeltInventory.class, remap = false)
public abstract class BeltInventoryClientMixin {

    @Shadow(remap = false)
    @Final
    private BeltBlockEntity belt;

    @WrapOperation(
        method = "tick()V",
        at = @At(value = "INVOKE", target = "Lcom/simibubi/create/foundation/utility/ServerSpeedProvider;get()F", remap = false),
        require = 1,
        allow = 1,
        remap = false
    )
    private float stellar$reuseServerSpeedForClientTick(Operation<Float> original) {
        // The wrapped operation is not invoked, so no side effect of the provider call happens
        // here.
        return BeltClientTickCache.serverSpeed(this.belt.getLevel());
    }
}
