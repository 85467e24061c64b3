/*
 * Keeps the chute behaviour-tick policy current when behaviours change after construction. Both
 * hooks run at the tail of attachBehaviourLate and removeBehaviour on every SmartBlockEntity. The
 * shared helper then asks only instances implementing ChuteOptimizationAccess to recompute their
 * policy, and leaves other block entities untouched.
 */
package org.quatelor.stellarcreateoptimization.mixin.chute;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.logistics.chute.ChuteOptimizationAccess;

@Mixin(SmartBlockEntity.class)
public abstract class SmartBlockEntityChuteMixin {
    @Inject(method = "attachBehaviourLate", at = @At("TAIL"), remap = false)
    private void stellar$refreshAfterBehaviourAttached(BlockEntityBehaviour behaviour, CallbackInfo ci) {
        stellar$refreshChutePolicy();
    }

    @Inject(method = "removeBehaviour", at = @At("TAIL"), remap = false)
    private void stellar$refreshAfterBehaviourRemoved(BehaviourType<?> type, CallbackInfo ci) {
        stellar$refreshChutePolicy();
    }

    @Unique
    private void stellar$refreshChutePolicy() {
        // The instanceof check passes for chutes because the chute mixin adds
        // ChuteOptimizationAccess to ChuteBlockEntity.
        if (this instanceof ChuteOptimizationAccess chute) {
            chute.stellar$refreshBehaviourTickPolicy();
        }
    }
}
