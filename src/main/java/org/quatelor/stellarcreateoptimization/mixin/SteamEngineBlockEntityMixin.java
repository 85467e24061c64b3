/*
 * Caches the steam engine's fluid tank controller and powered shaft lookups for up to ten ticks,
 * hooking getTank, getShaft, tick and remove. The tick hook ages both caches and drops an entry
 * once its age reaches the lifetime. Each getter returns its cached entry only while the entry is
 * younger than that and still passes its validity checks. Otherwise the getter resolves a fresh
 * value from the shadowed weak references, stores it with age zero and returns it. When nothing
 * valid is found, the call is left uncancelled so the engine's own lookup runs.
 */
package org.quatelor.stellarcreateoptimization.mixin;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.steamEngine.PoweredShaftBlockEntity;
import com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlockEntity;

import java.lang.ref.WeakReference;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SteamEngineBlockEntity.class, remap = false)
public abstract class SteamEngineBlockEntityMixin {
    @Shadow
    public WeakReference<PoweredShaftBlockEntity> target;

    @Shadow
    public WeakReference<FluidTankBlockEntity> source;

    @Shadow
    public abstract PoweredShaftBlockEntity getShaft();

    @Shadow
    public abstract FluidTankBlockEntity getTank();

    @Unique
    private int stellar$tankCacheAge = 0;

    @Unique
    private int stellar$shaftCacheAge = 0;

    /**
     * Counted in tick-hook calls: after a refresh at age 0, ten ticks bring the age to 10. Lookups
     * then miss and refresh, and if no refresh happens, the next tick nulls the entry.
     */
    @Unique
    private static final int STELLAR_CACHE_LIFETIME = 10; // 0.5 сек при 20tps

    @Unique
    private FluidTankBlockEntity stellar$cachedTank;

    @Unique
    private PoweredShaftBlockEntity stellar$cachedShaft;

    @Inject(method = "tick", at = @At("HEAD"))
    private void stellar$manageCache(CallbackInfo ci) {
        if (stellar$tankCacheAge < STELLAR_CACHE_LIFETIME) {
            stellar$tankCacheAge++;
        } else {
            stellar$cachedTank = null;
        }

        if (stellar$shaftCacheAge < STELLAR_CACHE_LIFETIME) {
            stellar$shaftCacheAge++;
        } else {
            stellar$cachedShaft = null;
        }
    }

    @Inject(method = "getTank", at = @At("HEAD"), cancellable = true)
    private void stellar$getCachedTank(CallbackInfoReturnable<FluidTankBlockEntity> cir) {
        // A hit needs the tank beside the engine still to name the cached controller, so a broken or
        // split tank is followed within the lifetime.
        FluidTankBlockEntity tank = source.get();
        if (stellar$cachedTank != null && stellar$tankCacheAge < STELLAR_CACHE_LIFETIME && !stellar$cachedTank.isRemoved()
                && tank != null && !tank.isRemoved() && stellar$cachedTank.getBlockPos().equals(tank.getController())) {
            cir.setReturnValue(stellar$cachedTank);
            return;
        }

        // On a miss the controller is fetched through the adjacent tank; if that tank is gone or
        // has no controller, the return value stays unset and the original getTank decides.
        if (tank != null && !tank.isRemoved()) {
            FluidTankBlockEntity controller = tank.getControllerBE();
            if (controller != null) {
                stellar$cachedTank = controller;
                stellar$tankCacheAge = 0;
                cir.setReturnValue(controller);
            }
        }
    }

    @Inject(method = "getShaft", at = @At("HEAD"), cancellable = true)
    private void stellar$getCachedShaft(CallbackInfoReturnable<PoweredShaftBlockEntity> cir) {
        // A cached shaft is reused only while fresh, not removed and still accepting power from
        // this engine's position.
        if (stellar$cachedShaft != null && stellar$shaftCacheAge < STELLAR_CACHE_LIFETIME) {
            SteamEngineBlockEntity self = (SteamEngineBlockEntity) (Object) this;
            if (!stellar$cachedShaft.isRemoved() && stellar$cachedShaft.canBePoweredBy(self.getBlockPos())) {
                cir.setReturnValue(stellar$cachedShaft);
                return;
            }
        }

        // The fallback ignores the age and re-checks the weak reference, so a shaft that stays
        // valid is re-cached with a reset age rather than dropped.
        PoweredShaftBlockEntity shaft = target.get();
        SteamEngineBlockEntity self = (SteamEngineBlockEntity) (Object) this;
        if (shaft != null && !shaft.isRemoved() && shaft.canBePoweredBy(self.getBlockPos())) {
            stellar$cachedShaft = shaft;
            stellar$shaftCacheAge = 0;
            cir.setReturnValue(shaft);
        }
    }

    /**
     * Runs before the original remove so a removed engine keeps no field references to its tank or
     * shaft.
     */
    @Inject(method = "remove", at = @At("HEAD"))
    private void stellar$invalidateCaches(CallbackInfo ci) {
        stellar$cachedTank = null;
        stellar$cachedShaft = null;
        stellar$tankCacheAge = 0;
        stellar$shaftCacheAge = 0;
    }
}
