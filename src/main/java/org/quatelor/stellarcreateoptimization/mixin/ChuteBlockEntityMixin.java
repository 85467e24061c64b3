/*
 * Caches lookups a chute repeats every tick. grabCapability remembers that no item handler was
 * found above or below and returns null until a retry tick staggered by block position.
 * getTargetChute remembers the target chute for a block state, or its absence until a similar
 * retry tick. Behaviour ticks are skipped for plain chutes whose behaviours are exactly the three
 * stock ones. Client ticks stop after air streams when the chute holds no item, and item position
 * reads take the accessor's current value. blockBelowChanged, invalidate and the above-neighbour
 * hook clear the matching caches.
 */
package org.quatelor.stellarcreateoptimization.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.belt.behaviour.DirectBeltInputBehaviour;
import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;
import com.simibubi.create.foundation.advancement.AdvancementBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryTrackerBehaviour;

import java.util.Collection;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.config.StellarServerConfig;
import org.quatelor.stellarcreateoptimization.logistics.chute.ChuteOptimizationAccess;

@Mixin(value = ChuteBlockEntity.class, remap = false)
public abstract class ChuteBlockEntityMixin implements ChuteOptimizationAccess {
    /**
     * Set when the last upward grab found no handler. Honoured only until stellar$capAboveRetryAt.
     */
    @Unique
    private boolean stellar$capAboveKnownAbsent;

    @Unique
    private boolean stellar$capBelowKnownAbsent;

    /**
     * Long.MIN_VALUE means no retry is pending.
     */
    @Unique
    private long stellar$capAboveRetryAt = Long.MIN_VALUE;

    @Unique
    private long stellar$capBelowRetryAt = Long.MIN_VALUE;

    /**
     * Compared by identity against the state passed to getTargetChute.
     */
    @Unique
    private BlockState stellar$cachedTargetSourceState;

    @Unique
    private ChuteBlockEntity stellar$cachedTargetChute;

    /**
     * Distinguishes a cached null target from having no cache at all.
     */
    @Unique
    private boolean stellar$targetChuteCacheInitialized;

    @Unique
    private long stellar$targetChuteRetryAt = Long.MIN_VALUE;

    @Unique
    private boolean stellar$behaviourTickPolicyInitialized;

    /**
     * Defaults to true so behaviours tick until the policy has been computed.
     */
    @Unique
    private boolean stellar$behaviourTicksRequired = true;

    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/foundation/blockEntity/SmartBlockEntity;tick()V"),
            require = 1,
            allow = 1)
    private void stellar$skipUnusedBehaviourTicks(ChuteBlockEntity blockEntity, Operation<Void> original) {
        // The first ticks always run the original. The policy is fixed only once a level exists,
        // so a tick without a level leaves it to be tried again next tick.
        if (!stellar$behaviourTickPolicyInitialized) {
            original.call(blockEntity);
            if (blockEntity.hasLevel()) {
                stellar$refreshBehaviourTickPolicy();
            }
            return;
        }
        if (stellar$behaviourTicksRequired) {
            original.call(blockEntity);
        }
    }

    @Inject(method = "tick",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/logistics/chute/ChuteBlockEntity;tickAirStreams(F)V", shift = At.Shift.AFTER),
            cancellable = true)
    private void stellar$skipEmptyClientTransport(CallbackInfo ci) {
        ChuteBlockEntity chute = (ChuteBlockEntity) (Object) this;
        Level level = chute.getLevel();
        // Applies only to non-virtual client chutes holding no item. The rest of tick after air
        // streams is skipped.
        if (level != null
                && level.isClientSide
                && !chute.isVirtual()
                && chute.getItem().isEmpty()) {
            ci.cancel();
        }
    }

    @WrapMethod(method = "grabCapability", require = 1)
    private IItemHandler stellar$reuseAbsentCapability(Direction side, Operation<IItemHandler> original) {
        // A remembered absence short-circuits to null without querying.
        if (stellar$shouldReuseAbsentCapability(side)) {
            return null;
        }

        IItemHandler capability = original.call(side);
        // Only the up and down results are recorded; other sides are ignored.
        stellar$rememberCapabilityResult(side, capability);
        return capability;
    }

    @WrapMethod(method = "getTargetChute", require = 1)
    private ChuteBlockEntity stellar$reuseTargetChute(BlockState state, Operation<ChuteBlockEntity> original) {
        ChuteBlockEntity chute = (ChuteBlockEntity) (Object) this;
        // Subclasses always use the uncached lookup.
        if (chute.getClass() != ChuteBlockEntity.class) {
            return original.call(state);
        }

        // Block states are shared instances, so identity is enough. A different state falls
        // through and rebuilds the cache.
        if (stellar$targetChuteCacheInitialized && stellar$cachedTargetSourceState == state) {
            ChuteBlockEntity target = stellar$cachedTargetChute;
            if (target != null) {
                // A cached target is reused while it is not removed and is still in this chute's
                // level.
                if (!target.isRemoved() && target.getLevel() == chute.getLevel()) {
                    return target;
                }
            } else if (chute.getLevel() != null
                    && chute.getLevel().getGameTime() < stellar$targetChuteRetryAt) {
                return null;
            }
        }

        // Every miss clears the cache first, so no stale entry survives a failed check.
        stellar$invalidateTargetChuteCache();

        ChuteBlockEntity target = original.call(state);
        // Subclass targets are returned but not cached, so they are looked up again on every call.
        // A null result with no level is not cached either.
        if (target != null && target.getClass() == ChuteBlockEntity.class) {
            stellar$cachedTargetSourceState = state;
            stellar$cachedTargetChute = target;
            stellar$targetChuteCacheInitialized = true;
        } else if (target == null && chute.getLevel() != null) {
            stellar$cachedTargetSourceState = state;
            stellar$targetChuteCacheInitialized = true;
            stellar$targetChuteRetryAt = stellar$getNextTargetRetryTime(chute);
        }
        return target;
    }

    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/createmod/catnip/animation/LerpedFloat;getValue()F"),
            require = 3, allow = 3)
    private float stellar$readCurrentItemPositionDuringTick(LerpedFloat itemPosition, Operation<Float> original) {
        // Covers exactly three getValue calls in tick.
        return stellar$getCurrentItemPosition(itemPosition, original);
    }

    @WrapOperation(method = "write", at = @At(value = "INVOKE", target = "Lnet/createmod/catnip/animation/LerpedFloat;getValue()F"),
            require = 1, allow = 1)
    private float stellar$readCurrentItemPositionForSync(LerpedFloat itemPosition, Operation<Float> original) {
        return stellar$getCurrentItemPosition(itemPosition, original);
    }

    @Inject(method = "blockBelowChanged", at = @At("HEAD"))
    private void stellar$invalidateBelowCapabilityCache(CallbackInfo ci) {
        // Also drops the target chute cache, because the target lookup is keyed only by state and
        // can change when the block below changes.
        stellar$capBelowKnownAbsent = false;
        stellar$capBelowRetryAt = Long.MIN_VALUE;
        stellar$invalidateTargetChuteCache();
    }

    @Inject(method = "invalidate", at = @At("HEAD"))
    private void stellar$clearTargetChuteOnUnload(CallbackInfo ci) {
        stellar$invalidateTargetChuteCache();
    }

    @Override
    public void stellar$invalidateAboveCapabilityCache() {
        stellar$capAboveKnownAbsent = false;
        stellar$capAboveRetryAt = Long.MIN_VALUE;
    }

    @Override
    public void stellar$refreshBehaviourTickPolicy() {
        ChuteBlockEntity chute = (ChuteBlockEntity) (Object) this;
        Collection<BlockEntityBehaviour> behaviours = chute.getAllBehaviours();
        boolean exactChute = chute.getClass() == ChuteBlockEntity.class;
        // Counts as stock only with exactly three behaviours, each of one of the three listed
        // classes.
        boolean stockBehaviours = behaviours.size() == 3;
        if (stockBehaviours) {
            for (BlockEntityBehaviour behaviour : behaviours) {
                Class<?> behaviourClass = behaviour.getClass();
                if (behaviourClass != DirectBeltInputBehaviour.class
                        && behaviourClass != VersionedInventoryTrackerBehaviour.class
                        && behaviourClass != AdvancementBehaviour.class) {
                    stockBehaviours = false;
                    break;
                }
            }
        }

        // Ticks are skipped only for the exact chute class with stock behaviours.
        stellar$behaviourTicksRequired = !exactChute || !stockBehaviours;
        stellar$behaviourTickPolicyInitialized = true;
    }

    @Unique
    private boolean stellar$shouldReuseAbsentCapability(Direction side) {
        // Sides other than up and down are never treated as known absent.
        boolean knownAbsent = side == Direction.UP ? stellar$capAboveKnownAbsent
                : side == Direction.DOWN && stellar$capBelowKnownAbsent;
        if (!knownAbsent) {
            return false;
        }

        ChuteBlockEntity chute = (ChuteBlockEntity) (Object) this;
        Level level = chute.getLevel();
        long retryAt = side == Direction.UP ? stellar$capAboveRetryAt : stellar$capBelowRetryAt;
        // Without a level the absence keeps being reused.
        if (level == null || level.getGameTime() < retryAt) {
            return true;
        }

        // Once the retry tick is reached, the flag clears so the original runs and records a fresh
        // result.
        if (side == Direction.UP) {
            stellar$capAboveKnownAbsent = false;
        } else {
            stellar$capBelowKnownAbsent = false;
        }
        return false;
    }

    @Unique
    private void stellar$rememberCapabilityResult(Direction side, IItemHandler capability) {
        if (side != Direction.UP && side != Direction.DOWN) {
            return;
        }

        ChuteBlockEntity chute = (ChuteBlockEntity) (Object) this;
        // A null result while no level is set is not remembered as absent.
        boolean absent = capability == null && chute.getLevel() != null;
        long retryAt = absent ? stellar$getNextCapabilityRetryTime(chute) : Long.MIN_VALUE;
        if (side == Direction.UP) {
            stellar$capAboveKnownAbsent = absent;
            stellar$capAboveRetryAt = retryAt;
        } else {
            stellar$capBelowKnownAbsent = absent;
            stellar$capBelowRetryAt = retryAt;
        }
    }

    @Unique
    private long stellar$getNextCapabilityRetryTime(ChuteBlockEntity chute) {
        long nextTick = chute.getLevel().getGameTime() + 1L;
        int retryInterval = StellarServerConfig.chuteNegativeCacheTicks();
        // Aligns the retry to the first tick from nextTick where tick plus position hash is a
        // multiple of the interval. With interval 20, nextTick 100 and hash 7, phase is 7, the
        // offset is 13 and the retry is 113. This spreads chutes at different positions across
        // ticks.
        long phase = Math.floorMod(nextTick + chute.getBlockPos().hashCode(), retryInterval);
        return nextTick + Math.floorMod(-phase, retryInterval);
    }

    @Unique
    private long stellar$getNextTargetRetryTime(ChuteBlockEntity chute) {
        // Same staggering as the capability retry.
        long nextTick = chute.getLevel().getGameTime() + 1L;
        int retryInterval = StellarServerConfig.chuteNegativeCacheTicks();
        long phase = Math.floorMod(nextTick + chute.getBlockPos().hashCode(), retryInterval);
        return nextTick + Math.floorMod(-phase, retryInterval);
    }

    @Unique
    private float stellar$getCurrentItemPosition(LerpedFloat itemPosition, Operation<Float> original) {
        ChuteBlockEntity chute = (ChuteBlockEntity) (Object) this;
        // Subclasses read through the original getValue.
        if (chute.getClass() != ChuteBlockEntity.class) {
            return original.call(itemPosition);
        }
        // Reads the accessor's current value instead of calling getValue.
        return ((LerpedFloatAccessor) itemPosition).stellar$getCurrentValue();
    }

    @Unique
    private void stellar$invalidateTargetChuteCache() {
        // Resetting the retry to Long.MIN_VALUE leaves no absence pending.
        stellar$targetChuteCacheInitialized = false;
        stellar$cachedTargetSourceState = null;
        stellar$cachedTargetChute = null;
        stellar$targetChuteRetryAt = Long.MIN_VALUE;
    }
}
