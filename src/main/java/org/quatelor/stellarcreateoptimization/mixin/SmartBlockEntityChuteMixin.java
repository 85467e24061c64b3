package org.quatelor.stellarcreateoptimization.mixin;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.logistics.chute.ChuteOptimizationAccess;

/**
 * Re-evaluates whether a chute can skip SmartBlockEntity's behaviour loop after
 * behaviours are attached or removed at runtime.
 */
@Mixin(value = SmartBlockEntity.class, remap = false)
public abstract class SmartBlockEntityChuteMixin {
    @Inject(method = "attachBehaviourLate", at = @At("TAIL"))
    private void stellar$refreshAfterBehaviourAttached(
        BlockEntityBehaviour behaviour,
        CallbackInfo ci
    ) {
        stellar$refreshChutePolicy();
    }

    @Inject(method = "removeBehaviour", at = @At("TAIL"))
    private void stellar$refreshAfterBehaviourRemoved(
        BehaviourType<?> type,
        CallbackInfo ci
    ) {
        stellar$refreshChutePolicy();
    }

    @Unique
    private void stellar$refreshChutePolicy() {
        if (this instanceof ChuteOptimizationAccess chute) {
            chute.stellar$refreshBehaviourTickPolicy();
        }
    }
}
