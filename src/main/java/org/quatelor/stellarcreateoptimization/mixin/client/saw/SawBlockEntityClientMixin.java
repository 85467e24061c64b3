/*
 * Ends a saw's client tick right after the inherited BlockBreakingKineticBlockEntity.tick when the
 * saw is idle. Cancelling skips the rest of SawBlockEntity.tick.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.saw;

import com.simibubi.create.content.kinetics.saw.SawBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

@SuppressWarnings("UnresolvedMixinReference")
@Mixin(SawBlockEntity.class)
public abstract class SawBlockEntityClientMixin {

    @Inject(method = "tick()V", at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/base/BlockBreakingKineticBlockEntity;tick()V",
                    shift = At.Shift.AFTER, remap = false),
            cancellable = true, require = 1, allow = 1, remap = false)
    private void stellar$skipIdleClientTail(CallbackInfo ci) {
        SawBlockEntity blockEntity = (SawBlockEntity) (Object) this;
        // The original tail runs if fast paths are off, the entity is a subclass, it has no level,
        // it is server-side, or it is virtual. It also runs unless remainingTime is exactly -1 and
        // the inventory is empty or its recipe was already applied. Example: remainingTime 20
        // keeps the tail.
        if (!StellarClientConfig.sawIdleClientFastPathsEnabled()
                || blockEntity.getClass() != SawBlockEntity.class
                || !blockEntity.hasLevel()
                || !blockEntity.getLevel().isClientSide
                || blockEntity.isVirtual()
                || blockEntity.inventory.remainingTime != -1f
                || !(blockEntity.inventory.isEmpty() || blockEntity.inventory.appliedRecipe)) return;

        ci.cancel();
    }
}
