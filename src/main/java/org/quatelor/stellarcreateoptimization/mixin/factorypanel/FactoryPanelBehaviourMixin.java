/*
 * Adds two server-side caches to factory panel behaviour. For restocker panels, tick is wrapped so
 * the first getLevelInStorage result of a tick is stored and returned by later calls in that same
 * tick, then discarded when the tick ends. For other panels, getUnloadedLinks is answered from one
 * UnloadedLinkTickCache per level, given the game time, the panel's network and the count
 * function.
 */
package org.quatelor.stellarcreateoptimization.mixin.factorypanel;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.logistics.UnloadedLinkTickCache;

@Mixin(FactoryPanelBehaviour.class)
public abstract class FactoryPanelBehaviourMixin {
    @Unique
    private static final Map<Level, UnloadedLinkTickCache> STELLAR_UNLOADED_LINK_CACHES = new WeakHashMap<>();

    @Unique
    private boolean stellar$cacheRestockerLevel;

    @Unique
    private boolean stellar$hasCachedRestockerLevel;

    @Unique
    private int stellar$cachedRestockerLevel;

    @WrapMethod(method = "tick", require = 1, remap = false)
    private void stellar$cacheRestockerLevelDuringTick(Operation<Void> original) {
        FactoryPanelBehaviour self = (FactoryPanelBehaviour) (Object) this;
        // A nested tick finds the cache already open and leaves it alone, so only the outermost
        // call opens and resets it.
        boolean openCache = !stellar$cacheRestockerLevel
                && !self.getWorld().isClientSide()
                && self.panelBE().restocker;

        if (openCache) {
            stellar$cacheRestockerLevel = true;
            stellar$hasCachedRestockerLevel = false;
        }

        try {
            original.call();
        } finally {
            // Runs in finally so the cache closes even if tick throws, and no stored value reaches
            // calls outside a tick.
            if (openCache) {
                stellar$cacheRestockerLevel = false;
                stellar$hasCachedRestockerLevel = false;
            }
        }
    }

    @Inject(method = "getLevelInStorage", at = @At("HEAD"), cancellable = true, remap = false)
    private void stellar$useCachedRestockerLevel(CallbackInfoReturnable<Integer> cir) {
        // Example: the first call in a tick finds nothing stored and runs normally, returning say
        // 12. The RETURN hook stores 12, and the next call returns 12 here without running the
        // original.
        if (stellar$cacheRestockerLevel && stellar$hasCachedRestockerLevel) {
            cir.setReturnValue(stellar$cachedRestockerLevel);
        }
    }

    @Inject(method = "getLevelInStorage", at = @At("RETURN"), remap = false)
    private void stellar$cacheRestockerLevel(CallbackInfoReturnable<Integer> cir) {
        if (stellar$cacheRestockerLevel && !stellar$hasCachedRestockerLevel) {
            stellar$cachedRestockerLevel = cir.getReturnValueI();
            stellar$hasCachedRestockerLevel = true;
        }
    }

    @Inject(method = "getUnloadedLinks", at = @At("HEAD"), cancellable = true, remap = false)
    private void stellar$shareUnloadedLinkCount(CallbackInfoReturnable<Integer> cir) {
        FactoryPanelBehaviour self = (FactoryPanelBehaviour) (Object) this;
        Level level = self.getWorld();
        // Clients and restocker panels use the original method.
        if (level.isClientSide() || self.panelBE().restocker) {
            return;
        }

        UnloadedLinkTickCache cache = STELLAR_UNLOADED_LINK_CACHES.computeIfAbsent(level, ignored -> new UnloadedLinkTickCache());
        cir.setReturnValue(cache.get(level.getGameTime(), self.network, Create.LOGISTICS::getUnloadedLinkCount));
    }
}
