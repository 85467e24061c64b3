/*
 * Caches, per fluid tank block entity, the controller that Create's getControllerBE resolved, so
 * later lookups on the world's own thread can return it without Create's search. The RETURN hook
 * stores a valid resolved controller, the HEAD hook serves it while it passes every check, and
 * tick ages it against StellarServerConfig.controllerCacheLifetime. setController,
 * removeController and read clear the cache before Create changes the tank's state. Lookups on any
 * other thread, or with no level, fall through to Create.
 */
package org.quatelor.stellarcreateoptimization.mixin.fluidtank;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.util.LogicalSidedProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.config.StellarServerConfig;

@Mixin(FluidTankBlockEntity.class)
public abstract class FluidTankBlockEntityMixin {
    /**
     * Create's declared controller position; a cached entity is only served or stored while its
     * position equals this.
     */
    @Shadow(remap = false)
    protected BlockPos controller;
    /**
     * Null means nothing is cached; never set to this tank itself, since the caching hook skips
     * controllers.
     */
    @Unique
    private FluidTankBlockEntity stellar$cachedController;
    /**
     * Ticks since the controller was cached; the HEAD hook only serves the entry while this is
     * below the lifetime.
     */
    @Unique
    private int stellar$controllerCacheAge = 0;

    @Shadow(remap = false)
    public abstract boolean isController();

    // 缓存按 tick 老化，超过配置的寿命后清空。控制器变化会直接失效缓存。
    @Inject(method = "tick()V", at = @At("HEAD"), remap = false, require = 1)
    private void stellar$ageControllerCache(CallbackInfo ci) {
        if (stellar$cachedController == null) {
            return;
        }

        // With a lifetime of 3, a controller cached at age 0 ages to 1, 2 and 3 over three ticks
        // and is served at ages 0 to 2, then dropped on the fourth tick; a lifetime of 0 drops it
        // on the first tick, and the HEAD check never serves it.
        int lifetime = StellarServerConfig.controllerCacheLifetime();
        if (stellar$controllerCacheAge >= lifetime) {
            stellar$cachedController = null;
            stellar$controllerCacheAge = 0;
            return;
        }

        stellar$controllerCacheAge++;
    }

    // 复用上次解析得到的控制器，避免每次访问都重新查找控制器。
    @Inject(method = "getControllerBE()Lcom/simibubi/create/content/fluids/tank/FluidTankBlockEntity;",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void stellar$getCachedControllerBE(CallbackInfoReturnable<FluidTankBlockEntity> cir) {
        FluidTankBlockEntity self = (FluidTankBlockEntity) (Object) this;
        // Off the owning thread the cache is neither read nor written, and Create's lookup runs
        // unchanged.
        if (!stellar$isControllerCacheThread(self)) {
            return;
        }

        // A controller is its own controller, so it returns itself and Create's lookup is skipped.
        if (isController()) {
            cir.setReturnValue(self);
            return;
        }

        FluidTankBlockEntity cachedController = stellar$cachedController;
        // Each condition catches a way the entry can go stale: aged out, removed, no longer a
        // controller, in another level, or no longer at the declared controller position.
        if (cachedController != null
                && stellar$controllerCacheAge < StellarServerConfig.controllerCacheLifetime()
                && !cachedController.isRemoved() && cachedController.isController()
                && cachedController.getLevel() == self.getLevel()
                && cachedController.getBlockPos().equals(controller)) {
            cir.setReturnValue(cachedController);
            return;
        }

        // On a miss the stale entry is dropped and Create's lookup runs; the RETURN hook below may
        // then cache its result.
        stellar$cachedController = null;
        stellar$controllerCacheAge = 0;
    }

    // Cache only after Create resolved the exact declared controller on the world's own thread,
    // so duplicate controllers and another thread's stale result can never poison this cache.
    @Inject(method = "getControllerBE()Lcom/simibubi/create/content/fluids/tank/FluidTankBlockEntity;",
            at = @At("RETURN"), remap = false, require = 1)
    private void stellar$cacheResolvedController(CallbackInfoReturnable<FluidTankBlockEntity> cir) {
        FluidTankBlockEntity self = (FluidTankBlockEntity) (Object) this;
        if (!stellar$isControllerCacheThread(self)) {
            return;
        }

        FluidTankBlockEntity resolved = cir.getReturnValue();
        // The same checks as the HEAD hook, so a null result or a controller at a different
        // position is never stored.
        if (!isController() && resolved != null && !resolved.isRemoved()
                && resolved.isController() && resolved.getLevel() == self.getLevel()
                && resolved.getBlockPos().equals(controller)) {
            stellar$cachedController = resolved;
            stellar$controllerCacheAge = 0;
        }
    }

    /**
     * The cache is only used on the event loop that owns the tank's world (the client work queue
     * for client levels, the server otherwise); other threads use Create's own lookup.
     */
    @Unique
    private static boolean stellar$isControllerCacheThread(FluidTankBlockEntity self) {
        Level level = self.getLevel();
        if (level == null) {
            return false;
        }
        // getServer is null on a client level, so the client work queue is used instead; a null
        // worker counts as a foreign thread.
        BlockableEventLoop<?> worker = level.isClientSide
                ? LogicalSidedProvider.WORKQUEUE.get(LogicalSide.CLIENT)
                : level.getServer();
        return worker != null && worker.isSameThread();
    }

    /**
     * This hook and the two below run at HEAD, so the cache is already empty while Create changes
     * the controller, removes it or reads saved data.
     */
    @Inject(method = "setController(Lnet/minecraft/core/BlockPos;)V",
            at = @At("HEAD"), remap = false, require = 1)
    private void stellar$invalidateCacheOnControllerChange(BlockPos controller, CallbackInfo ci) {
        stellar$cachedController = null;
        stellar$controllerCacheAge = 0;
    }

    @Inject(method = "removeController(Z)V",
            at = @At("HEAD"), remap = false, require = 1)
    private void stellar$invalidateCacheOnRemove(boolean keepFluids, CallbackInfo ci) {
        stellar$cachedController = null;
        stellar$controllerCacheAge = 0;
    }

    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At("HEAD"), remap = false, require = 1)
    private void stellar$invalidateCacheOnRead(CompoundTag tag,
                                               HolderLookup.Provider registries,
                                               boolean clientPacket, CallbackInfo ci) {
        stellar$cachedController = null;
        stellar$controllerCacheAge = 0;
    }
}
