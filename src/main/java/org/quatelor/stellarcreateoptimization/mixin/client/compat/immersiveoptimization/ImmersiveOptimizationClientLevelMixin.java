/*
 * Makes client-side levels skip the tick scheduler's shouldTick check by answering true at the
 * very start of the method. Server levels fall through untouched. The target class is named by
 * string and marked pseudo, so it is matched by name rather than linked at compile time.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.compat.immersiveoptimization;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.conczin.immersive_optimization.TickScheduler")
public abstract class ImmersiveOptimizationClientLevelMixin {
    // Client levels always tick; the scheduler's priority lookup is skipped for them.
    @Inject(method = "shouldTick(Lnet/minecraft/world/level/Level;J)Z", at = @At("HEAD"), cancellable = true,
        require = 1, remap = false)
    private void stellar$keepServerTickPrioritiesOffClient(Level level, long chunkPos,
        CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value on the cancellable callback ends shouldTick at once; for any
        // other level the callback does nothing and the original body decides.
        if (level.isClientSide) {
            cir.setReturnValue(true);
        }
    }
}
