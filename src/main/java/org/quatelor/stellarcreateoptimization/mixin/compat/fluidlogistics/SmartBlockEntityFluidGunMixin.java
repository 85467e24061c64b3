/*
 * When a Create smart block entity is invalidated, removes it from MechanicalFluidGunBeltIndex if
 * it is a mechanical fluid gun, recognised by the MechanicalFluidGunAccess interface that the
 * fluid gun mixin adds.
 */
package org.quatelor.stellarcreateoptimization.mixin.compat.fluidlogistics;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.compat.fluidlogistics.MechanicalFluidGunAccess;
import org.quatelor.stellarcreateoptimization.compat.fluidlogistics.MechanicalFluidGunBeltIndex;

@Mixin(SmartBlockEntity.class)
public abstract class SmartBlockEntityFluidGunMixin {
    @Inject(method = "invalidate()V", at = @At("HEAD"), require = 1, remap = false)
    private void stellar$removeFluidGunFromIndex(CallbackInfo ci) {
        // Other smart block entities pass through untouched, and invalidation itself continues
        // after this hook.
        if (this instanceof MechanicalFluidGunAccess) {
            MechanicalFluidGunBeltIndex.remove((BlockEntity) (Object) this);
        }
    }
}
