package org.quatelor.stellarcreateoptimization.mixin.client.belt;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.belt.BeltRenderBounds;
import org.quatelor.stellarcreateoptimization.client.belt.BeltRenderBoundsAccess;
import org.quatelor.stellarcreateoptimization.client.util.RenderBoundingBoxInvalidationAccess;

/**
 * Caches render bounds derived from belt topology and rebuilds them whenever matches reports that
 * the belt changed.
 */
@Mixin(BeltBlockEntity.class)
public abstract class BeltBlockEntityClientTickMixin implements BeltRenderBoundsAccess {
    @Unique
    private BeltRenderBounds stellar$renderBounds;

    /**
     * Lazily rebuilt whenever the cache is missing or no longer matches the belt, so callers never
     * see stale bounds.
     */
    @Override
    public BeltRenderBounds stellar$getBeltRenderBounds() {
        BeltBlockEntity belt = (BeltBlockEntity) (Object) this;
        if (stellar$renderBounds == null || !stellar$renderBounds.matches(belt)) {
            stellar$renderBounds = BeltRenderBounds.create(belt);
        }
        return stellar$renderBounds;
    }

    /**
     * Bounds built under an older resource generation are dropped. The cached render box is also
     * invalidated so createRenderBoundingBox runs again.
     */
    @Inject(method = "tick()V",
            remap = false,
            at = @At("HEAD"),
            require = 1)
    private void stellar$invalidateBoundsAfterResourceReload(CallbackInfo ci) {
        if (stellar$renderBounds != null && !stellar$renderBounds.hasCurrentResourceGeneration()) {
            stellar$renderBounds = null;
            ((RenderBoundingBoxInvalidationAccess) this).stellar$invalidateRenderBoundingBox();
        }
    }

    /**
     * Always replaces the original computation with the cached topology bounds.
     */
    @Inject(method = "createRenderBoundingBox()Lnet/minecraft/world/phys/AABB;",
            remap = false,
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private void stellar$useTopologyRenderBounds(CallbackInfoReturnable<AABB> cir) {
        cir.setReturnValue(stellar$getBeltRenderBounds().renderBounds());
    }

    /**
     * The server keeps every invalidation. On the client, invalidation happens only when the
     * cached bounds are missing or no longer match.
     */
    @WrapOperation(method = "tick()V",
            remap = false,
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/belt/BeltBlockEntity;invalidateRenderBoundingBox()V",
                    remap = false),
            require = 1,
            allow = 1)
    private void stellar$invalidateClientBoundsOnlyWhenLengthChanges(BeltBlockEntity belt, Operation<Void> original) {
        if (belt.getLevel() == null || !belt.getLevel().isClientSide) {
            original.call(belt);
            return;
        }
        if (stellar$renderBounds == null || !stellar$renderBounds.matches(belt)) {
            // The cache is cleared before the original call so the recomputed box is built from
            // fresh bounds.
            stellar$renderBounds = null; original.call(belt);
        }
    }

    /**
     * Runs at the first ArrayList construction in tick. Cancelling here ends the whole remaining
     * tick, not just the passenger loop.
     */
    @Inject(method = "tick()V",
            remap = false,
            at = @At(value = "NEW", target = "java/util/ArrayList", remap = false),
            cancellable = true,
            require = 1,
            allow = 1)
    private void stellar$skipEmptyClientPassengerLoop(CallbackInfo ci) {
        BeltBlockEntity belt = (BeltBlockEntity) (Object) this;

        // Only a plain, non-virtual client belt whose passengers collection exists and is empty is
        // cut short.
        if (belt.getClass() == BeltBlockEntity.class
                && belt.getLevel() != null
                && belt.getLevel().isClientSide
                && !belt.isVirtual()
                && belt.passengers != null
                && belt.passengers.isEmpty()) {
            ci.cancel();
        }
    }

    /**
     * The read, setController and clearKineticInformation hooks can change topology, so each
     * re-checks the cached bounds afterwards.
     */
    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            remap = false,
            at = @At("RETURN"),
            require = 1)
    private void stellar$invalidateBoundsAfterRead(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        stellar$invalidateIfTopologyChanged();
    }

    @Inject(method = "setController(Lnet/minecraft/core/BlockPos;)V",
            remap = false,
            at = @At("RETURN"),
            require = 1)
    private void stellar$invalidateBoundsAfterControllerChange(BlockPos controller, CallbackInfo ci) {
        stellar$invalidateIfTopologyChanged();
    }

    @Inject(method = "clearKineticInformation()V",
            remap = false,
            at = @At("RETURN"),
            require = 1)
    private void stellar$invalidateBoundsAfterKineticClear(CallbackInfo ci) {
        stellar$invalidateIfTopologyChanged();
    }

    /**
     * Invalidates only bounds that were actually built and now differ. A null cache has nothing to
     * invalidate.
     */
    @Unique
    private void stellar$invalidateIfTopologyChanged() {
        BeltBlockEntity belt = (BeltBlockEntity) (Object) this;
        if (stellar$renderBounds != null && !stellar$renderBounds.matches(belt)) {
            stellar$renderBounds = null;
            ((RenderBoundingBoxInvalidationAccess) this).stellar$invalidateRenderBoundingBox();
        }
    }
}
