/*
 * Reduces the cost of Create's chute block entity through per-instance fields added here. The
 * parent SmartBlockEntity tick is skipped once a policy finds that the chute is exactly
 * ChuteBlockEntity and has only the three stock behaviour types. That policy is computed after the
 * first tick that has a level, and recomputed when SmartBlockEntityChuteMixin sees behaviours
 * change. On the client, tick stops after tickAirStreams when a non-virtual chute holds no item.
 * getTargetChute results, including misses, are cached per source state and cleared by
 * blockBelowChanged and invalidate. Item position reads in tick and write go through an accessor's
 * current value.
 */
package org.quatelor.stellarcreateoptimization.mixin.chute;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.config.StellarServerConfig;
import org.quatelor.stellarcreateoptimization.logistics.chute.ChuteOptimizationAccess;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.LerpedFloatRenderAccessor;

@Mixin(ChuteBlockEntity.class)
public abstract class ChuteBlockEntityMixin implements ChuteOptimizationAccess {
    /**
     * Holds the state the cached lookup was made for. It is compared by identity, so any other
     * BlockState instance forces a fresh lookup.
     */
    @Unique
    private BlockState stellar$cachedTargetSourceState;

    /**
     * When the cache is initialized but this is null, the cached result is a miss, held until
     * stellar$targetChuteRetryAt.
     */
    @Unique
    private ChuteBlockEntity stellar$cachedTargetChute;

    @Unique
    private boolean stellar$targetChuteCacheInitialized;

    /**
     * Long.MIN_VALUE means no miss is cached, so no game time falls below it.
     */
    @Unique
    private long stellar$targetChuteRetryAt = Long.MIN_VALUE;

    @Unique
    private boolean stellar$behaviourTickPolicyInitialized;

    /**
     * Starts true so behaviours keep ticking until the policy has actually been computed.
     */
    @Unique
    private boolean stellar$behaviourTicksRequired = true;

    @WrapOperation(
            method = "tick()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/foundation/blockEntity/SmartBlockEntity;tick()V",
                    remap = false
            ),
            require = 1,
            allow = 1,
            remap = false
    )
    private void stellar$skipUnusedBehaviourTicks(ChuteBlockEntity blockEntity, Operation<Void> original) {
        // Until the policy is set, the parent tick always runs. The policy is computed right after
        // that tick, but only once the chute has a level; until then this branch repeats every
        // tick.
        if (!stellar$behaviourTickPolicyInitialized) {
            original.call(blockEntity);
            if (blockEntity.hasLevel()) {
                stellar$refreshBehaviourTickPolicy();
            }
            return;
        }
        // When false, the parent tick is skipped entirely, so none of the attached behaviours
        // tick.
        if (stellar$behaviourTicksRequired) {
            original.call(blockEntity);
        }
    }

    @Inject(
            method = "tick()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/logistics/chute/ChuteBlockEntity;tickAirStreams(F)V",
                    shift = At.Shift.AFTER,
                    remap = false
            ),
            cancellable = true,
            remap = false
    )
    private void stellar$skipEmptyClientTransport(CallbackInfo ci) {
        ChuteBlockEntity chute = (ChuteBlockEntity) (Object) this;
        Level level = chute.getLevel();
        // Only client-side, non-virtual chutes with an empty item cancel the rest of tick after
        // tickAirStreams. Server and virtual chutes run the whole method.
        if (level != null
                && level.isClientSide
                && !chute.isVirtual()
                && chute.getItem().isEmpty()) {
            ci.cancel();
        }
    }

    @WrapMethod(
            method = "getTargetChute(Lnet/minecraft/world/level/block/state/BlockState;)Lcom/simibubi/create/content/logistics/chute/ChuteBlockEntity;",
            require = 1,
            remap = false
    )
    private ChuteBlockEntity stellar$reuseTargetChute(BlockState state, Operation<ChuteBlockEntity> original) {
        ChuteBlockEntity chute = (ChuteBlockEntity) (Object) this;
        // Subclasses bypass the cache and always use the original lookup.
        if (chute.getClass() != ChuteBlockEntity.class) {
            return original.call(state);
        }

        // A hit needs the very same state instance. A cached chute is reused only while it is not
        // removed and is in this chute's level; otherwise the code falls through to a fresh
        // lookup.
        if (stellar$targetChuteCacheInitialized && stellar$cachedTargetSourceState == state) {
            ChuteBlockEntity target = stellar$cachedTargetChute;
            if (target != null) {
                if (!target.isRemoved() && target.getLevel() == chute.getLevel()) {
                    return target;
                }
            } else {
                // A missing target is cached until the retry tick.
                Level level = chute.getLevel();
                // Example: with a retry time of 100, a call at game time 99 returns null without a
                // lookup, and a call at 100 looks up again. A null level also falls through.
                if (level != null && level.getGameTime() < stellar$targetChuteRetryAt) {
                    return null;
                }
            }
        }

        // The cache is cleared first so a stale entry cannot survive when the new result is not
        // cacheable.
        stellar$invalidateTargetChuteCache();
        ChuteBlockEntity target = original.call(state);
        // Only exact ChuteBlockEntity targets are cached. A subclass target is returned but leaves
        // the cache empty, so the next call looks up again.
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

    /**
     * Every LerpedFloat getValue call in tick is routed through the same current-value read, and
     * require and allow pin that count to exactly three.
     */
    @WrapOperation(
            method = "tick()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/createmod/catnip/animation/LerpedFloat;getValue()F",
                    remap = false
            ),
            require = 3,
            allow = 3,
            remap = false
    )
    private float stellar$readCurrentItemPositionDuringTick(LerpedFloat itemPosition, Operation<Float> original) {
        return stellar$getCurrentItemPosition(itemPosition, original);
    }

    /**
     * The position written by write comes from the same current-value read used during tick.
     */
    @WrapOperation(
            method = "write(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/createmod/catnip/animation/LerpedFloat;getValue()F",
                    remap = false
            ),
            require = 1,
            allow = 1,
            remap = false
    )
    private float stellar$readCurrentItemPositionForSync(LerpedFloat itemPosition, Operation<Float> original) {
        return stellar$getCurrentItemPosition(itemPosition, original);
    }

    /**
     * A change below can alter the target, so the whole lookup cache is dropped.
     */
    @Inject(method = "blockBelowChanged()V", at = @At("HEAD"), remap = false)
    private void stellar$invalidateTargetChuteBelow(CallbackInfo ci) {
        stellar$invalidateTargetChuteCache();
    }

    /**
     * Dropping the cache on invalidate releases the reference to the cached neighbouring chute.
     */
    @Inject(method = "invalidate()V", at = @At("HEAD"), remap = false)
    private void stellar$clearTargetChuteOnUnload(CallbackInfo ci) {
        stellar$invalidateTargetChuteCache();
    }

    /**
     * Create's capability caches already follow block updates, so there is nothing of ours to drop.
     */
    @Override
    public void stellar$invalidateAboveCapabilityCache() {
    }

    @Override
    public void stellar$refreshBehaviourTickPolicy() {
        ChuteBlockEntity chute = (ChuteBlockEntity) (Object) this;
        Collection<BlockEntityBehaviour> behaviours = chute.getAllBehaviours();
        boolean exactChute = chute.getClass() == ChuteBlockEntity.class;
        // Behaviour ticks can be skipped only when exactly the stock three behaviours are attached.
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
        // Behaviour classes are compared exactly, so a subclass of a stock behaviour counts as
        // non-stock. For example, an exact chute holding only DirectBeltInputBehaviour,
        // VersionedInventoryTrackerBehaviour and AdvancementBehaviour gets false here. Adding a
        // fourth behaviour, or being a chute subclass, gives true.
        stellar$behaviourTicksRequired = !exactChute || !stockBehaviours;
        stellar$behaviourTickPolicyInitialized = true;
    }

    /**
     * The caller has already checked that the level is non-null before this is called.
     */
    @Unique
    private long stellar$getNextTargetRetryTime(ChuteBlockEntity chute) {
        // Aligns retries to a per-position phase so chutes spread their lookups over the interval.
        long nextTick = chute.getLevel().getGameTime() + 1L;
        int retryInterval = StellarServerConfig.chuteNegativeCacheTicks();
        // The retry lands on the first tick at or after nextTick where tick plus the position hash
        // is a multiple of the interval. Example: game time 10 gives nextTick 11; with interval 20
        // and hash 5, phase = floorMod(16, 20) = 16, and the result is 11 + floorMod(-16, 20) =
        // 15, where 15 + 5 = 20.
        long phase = Math.floorMod(nextTick + chute.getBlockPos().hashCode(), (long) retryInterval);
        return nextTick + Math.floorMod(-phase, (long) retryInterval);
    }

    @Unique
    private float stellar$getCurrentItemPosition(LerpedFloat itemPosition, Operation<Float> original) {
        ChuteBlockEntity chute = (ChuteBlockEntity) (Object) this;
        // Subclasses keep the original getValue behaviour.
        if (chute.getClass() != ChuteBlockEntity.class) {
            return original.call(itemPosition);
        }
        // For exact chutes, the value is read through LerpedFloatRenderAccessor's
        // stellar$getCurrentValue instead of getValue.
        return ((LerpedFloatRenderAccessor) itemPosition).stellar$getCurrentValue();
    }

    /**
     * Resets all four cache fields to their initial values, so the next getTargetChute call always
     * runs the original lookup.
     */
    @Unique
    private void stellar$invalidateTargetChuteCache() {
        stellar$targetChuteCacheInitialized = false;
        stellar$cachedTargetSourceState = null;
        stellar$cachedTargetChute = null;
        stellar$targetChuteRetryAt = Long.MIN_VALUE;
    }
}
