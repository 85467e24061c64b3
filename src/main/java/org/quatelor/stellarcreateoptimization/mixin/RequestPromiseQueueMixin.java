package org.quatelor.stellarcreateoptimization.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.logistics.packagerLink.RequestPromise;
import com.simibubi.create.content.logistics.packagerLink.RequestPromiseQueue;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenCustomHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.logistics.CachedPromisedTotal;

@Mixin(value = RequestPromiseQueue.class, remap = false)
public abstract class RequestPromiseQueueMixin {
    @Shadow private Map<Item, List<RequestPromise>> promisesByItem;

    @Unique
    private static final int STELLAR_MAX_CACHED_STACKS = 64;
    @Unique
    private Map<ItemStack, Map<Integer, CachedPromisedTotal>> stellar$cachedTotals;
    @Unique
    private long stellar$tickEpoch;

    /**
     * Memoize the return value per (stack, expiryTime) query.
     * The cache is cleared whenever {@code promisesByItem.get(item).size()}
     * changes during a query, and on {@code add}, {@code forceClear} and
     * {@code itemEnteredSystem}. Cached entries are validated against the
     * tick epoch advanced in {@link #stellar$advancePromiseEpoch}.
     */
    @WrapMethod(method = "getTotalPromisedAndRemoveExpired", require = 1)
    private int stellar$cachePromisedTotal(ItemStack stack, int expiryTime,
        Operation<Integer> original) {
        if (stellar$cachedTotals != null) {
            Map<Integer, CachedPromisedTotal> byExpiry = stellar$cachedTotals.get(stack);
            if (byExpiry != null) {
                var cached = byExpiry.get(expiryTime);
                if (cached != null && cached.isValid(expiryTime, stellar$tickEpoch)) {
                    return cached.getTotal();
                }
            }
        }

        int listSizeBeforeQuery = stellar$getPromiseListSize(stack);
        int total = original.call(stack, expiryTime);

        if (listSizeBeforeQuery != stellar$getPromiseListSize(stack)) {
            stellar$clearCachedTotals();
        }

        if (stellar$cachedTotals == null) {
            stellar$cachedTotals = new Object2ObjectOpenCustomHashMap<>(ItemStackLinkedSet.TYPE_AND_TAG);
        }
        Map<Integer, CachedPromisedTotal> byExpiry = stellar$cachedTotals.get(stack);
        if (byExpiry == null) {
            if (stellar$cachedTotals.size() >= STELLAR_MAX_CACHED_STACKS) {
                stellar$cachedTotals.clear();
            }
            byExpiry = new HashMap<>();
            stellar$cachedTotals.put(stack.copyWithCount(1), byExpiry);
        }
        var cached = byExpiry.computeIfAbsent(expiryTime, ignored -> new CachedPromisedTotal());
        cached.update(total, stellar$tickEpoch);
        return total;
    }

    @Inject(method = { "add", "forceClear", "itemEnteredSystem" }, at = @At("HEAD"))
    private void stellar$invalidateCachedTotals(CallbackInfo ci) {
        stellar$clearCachedTotals();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void stellar$advancePromiseEpoch(CallbackInfo ci) {
        stellar$tickEpoch++;
    }

    @Unique
    private int stellar$getPromiseListSize(ItemStack stack) {
        List<RequestPromise> promises = promisesByItem.get(stack.getItem());
        return promises == null ? 0 : promises.size();
    }

    @Unique
    private void stellar$clearCachedTotals() {
        if (stellar$cachedTotals != null) {
            stellar$cachedTotals.clear();
        }
    }
}
