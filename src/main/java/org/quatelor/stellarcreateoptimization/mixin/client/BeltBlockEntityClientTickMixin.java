/*
 * Limits client-side render bounding box invalidation in belt ticks to ticks where the belt length
 * differs from the last one seen; server-side and level-less calls always invalidate.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = BeltBlockEntity.class, remap = false)
public abstract class BeltBlockEntityClientTickMixin {

    /**
     * Integer.MIN_VALUE is a starting value a belt length would not hold, so the first client tick
     * invalidates and records the length.
     */
    @Unique
    private int stellar$renderBoundsLength = Integer.MIN_VALUE;

    @WrapOperation(
        method = "tick()V",
        at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/belt/BeltBlockEntity;invalidateRenderBoundingBox()V", remap = false),
        require = 1,
        allow = 1,
        remap = false
    )
    private void stellar$invalidateClientBoundsOnlyWhenLengthChanges(BeltBlockEntity belt, Operation<Void> original) {
        if (belt.getLevel() != null && belt.getLevel().isClientSide) {
            // For example, lengths 3, 3, 5 on successive client ticks invalidate on the first and
            // third ticks only.
            if (this.stellar$renderBoundsLength == belt.beltLength) {
                return;
            }
            this.stellar$renderBoundsLength = belt.beltLength;
            original.call(belt);
            return;
        }
        original.call(belt);
    }
}
