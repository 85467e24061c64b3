/*
 * Caches the tank controller and the powered shaft a steam engine resolves, so repeated getTank
 * and getShaft calls can return the cached entity instead of resolving again. Each cache has its
 * own age counter, bumped once per tick at the head of tick and zeroed when a fresh entity is
 * stored; once an age reaches the lifetime, the cached reference is dropped on the next tick.
 * Removing the engine clears both caches and ages. When neither the cache nor a fresh lookup
 * yields an entity, the original getter runs.
 */
package org.quatelor.stellarcreateoptimization.mixin.steamengine;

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

    @Unique
    private int stellar$tankCacheAge = 0;
    @Unique
    private int stellar$shaftCacheAge = 0;
    @Unique
    private static final int STELLAR_CACHE_LIFETIME = 10;

    @Shadow public abstract PoweredShaftBlockEntity getShaft();
    @Shadow public WeakReference<PoweredShaftBlockEntity> target;
    @Unique
    private FluidTankBlockEntity stellar$cachedTank;
    @Unique
    private PoweredShaftBlockEntity stellar$cachedShaft;

    @Shadow public WeakReference<FluidTankBlockEntity> source;

    @Shadow public abstract FluidTankBlockEntity getTank();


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
        FluidTankBlockEntity tank = source.get();
        // A hit needs the tank beside the engine still to name the cached controller: a field read, no lookup.
        if (stellar$cachedTank != null && stellar$tankCacheAge < STELLAR_CACHE_LIFETIME && !stellar$cachedTank.isRemoved()
                && tank != null && !tank.isRemoved() && stellar$cachedTank.getBlockPos().equals(tank.getController())) {
            cir.setReturnValue(stellar$cachedTank);
            return;
        }

        // On a miss, the engine's neighbouring tank resolves its controller, which replaces the
        // cache and restarts its age.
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
        if (stellar$cachedShaft != null && stellar$shaftCacheAge < STELLAR_CACHE_LIFETIME) {
            SteamEngineBlockEntity self = (SteamEngineBlockEntity) (Object) this;
            // A cached shaft is served only while it is present and accepts power from this
            // engine's position.
            if (!stellar$cachedShaft.isRemoved() && stellar$cachedShaft.canBePoweredBy(self.getBlockPos())) {
                cir.setReturnValue(stellar$cachedShaft);
                return;
            }
        }

        // The fresh candidate is the weakly held target, checked the same way before caching.
        PoweredShaftBlockEntity shaft = target.get();
        SteamEngineBlockEntity self = (SteamEngineBlockEntity) (Object) this;
        if (shaft != null && !shaft.isRemoved() && shaft.canBePoweredBy(self.getBlockPos())) {
            stellar$cachedShaft = shaft;
            stellar$shaftCacheAge = 0;
            cir.setReturnValue(shaft);
        }
    }

    @Inject(method = "remove", at = @At("HEAD"))
    private void stellar$invalidateCaches(CallbackInfo ci) {
        // Dropping both references stops a later getter from returning removed entities and
        // releases them for collection.
        stellar$cachedTank = null;
        stellar$cachedShaft = null;
        stellar$tankCacheAge = 0;
        stellar$shaftCacheAge = 0;
    }
}
