/*
 * Caches the queue's total-promised query per item stack and expiry time, and checks each cached
 * total against a tick epoch. The wrapped query uses the cache only when the item's promise list
 * holds at least four entries. It stores a fresh result only if no mutation happened while the
 * original ran. The add, forceClear and itemEnteredSystem calls each bump a generation counter and
 * clear the cache, and tick advances the epoch. A depth counter sends any query made inside a
 * wrapped call straight to the original.
 */
package org.quatelor.stellarcreateoptimization.mixin.logistics;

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

@Mixin(RequestPromiseQueue.class)
public abstract class RequestPromiseQueueMixin {
    /**
     * Only the size of each item's list is read here, as a quick sign that the original query
     * changed the promises.
     */
    @Shadow(remap = false)
    private Map<Item, List<RequestPromise>> promisesByItem;

    /**
     * When 64 stacks are cached, the next new stack wipes the whole map rather than evicting a
     * single entry.
     */
    @Unique
    private static final int STELLAR_MAX_CACHED_STACKS = 64;
    /**
     * A stack keeps at most four expiry times, so a fifth distinct expiry is computed but never
     * stored.
     */
    @Unique
    private static final int STELLAR_MAX_CACHED_EXPIRIES = 4;
    @Unique
    private static final int STELLAR_MIN_CACHED_PROMISES = 4;

    /**
     * Created on first store and keyed by item type and tag through TYPE_AND_TAG, so stacks that
     * differ only in count share one entry.
     */
    @Unique
    private Map<ItemStack, Map<Integer, CachedPromisedTotal>> stellar$cachedTotals;
    @Unique
    private long stellar$tickEpoch;
    /**
     * Above zero while a wrapped mutation or original query is running.
     */
    @Unique
    private int stellar$promiseOperationDepth;
    /**
     * Bumped by every mutation, so a query can tell that its own run overlapped a change.
     */
    @Unique
    private long stellar$promiseMutationGeneration;

    @WrapMethod(method = "getTotalPromisedAndRemoveExpired(Lnet/minecraft/world/item/ItemStack;I)I", require = 1, remap = false)
    private int stellar$cachePromisedTotal(
            ItemStack stack,
            int expiryTime,
            Operation<Integer> original
    ) {
        // A query reached from inside add, forceClear, itemEnteredSystem or another original query
        // must not read or fill a cache that is mid-change.
        if (stellar$promiseOperationDepth > 0) {
            return stellar$callOriginalQuery(stack, expiryTime, original);
        }

        // For example, with three promises for the item the query skips the cache on both lookup
        // and store.
        int listSizeBeforeQuery = stellar$getPromiseListSize(stack);
        boolean cacheable = listSizeBeforeQuery >= STELLAR_MIN_CACHED_PROMISES;
        if (cacheable && stellar$cachedTotals != null) {
            Map<Integer, CachedPromisedTotal> byExpiry = stellar$cachedTotals.get(stack);
            if (byExpiry != null) {
                CachedPromisedTotal cached = byExpiry.get(expiryTime);
                if (cached != null && cached.isValid(expiryTime, stellar$tickEpoch)) {
                    return cached.getTotal();
                }
            }
        }

        long generationBeforeQuery = stellar$promiseMutationGeneration;
        int total = stellar$callOriginalQuery(stack, expiryTime, original);

        // If the original changed the promises, its total describes a state that has already been
        // invalidated, so it is returned but not kept.
        if (generationBeforeQuery != stellar$promiseMutationGeneration || !cacheable) {
            return total;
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
            // The count-one copy keeps the key from changing if the caller later alters its own
            // stack.
            stellar$cachedTotals.put(stack.copyWithCount(1), byExpiry);
        }

        CachedPromisedTotal cached = byExpiry.get(expiryTime);
        if (cached == null) {
            // With four expiries already stored for this stack, the fresh total is returned
            // without caching.
            if (byExpiry.size() >= STELLAR_MAX_CACHED_EXPIRIES) {
                return total;
            }
            cached = new CachedPromisedTotal();
            byExpiry.put(expiryTime, cached);
        }

        cached.update(total, stellar$tickEpoch);
        return total;
    }

    @WrapMethod(method = "add(Lcom/simibubi/create/content/logistics/packagerLink/RequestPromise;)V", require = 1, remap = false)
    private void stellar$invalidateAfterAdd(RequestPromise promise, Operation<Void> original) {
        stellar$promiseOperationDepth++;
        // The generation bump lets an enclosing query that is in progress see that its result is
        // stale.
        stellar$promiseMutationGeneration++;
        try {
            original.call(promise);
        } finally {
            // The nested finally still restores the depth if clearing throws, so later queries are
            // not left bypassing the cache.
            try {
                stellar$clearCachedTotals();
            } finally {
                stellar$promiseOperationDepth--;
            }
        }
    }

    @WrapMethod(method = "forceClear(Lnet/minecraft/world/item/ItemStack;)V", require = 1, remap = false)
    private void stellar$invalidateAfterForceClear(ItemStack stack, Operation<Void> original) {
        stellar$promiseOperationDepth++;
        stellar$promiseMutationGeneration++;
        try {
            original.call(stack);
        } finally {
            try {
                stellar$clearCachedTotals();
            } finally {
                stellar$promiseOperationDepth--;
            }
        }
    }

    @WrapMethod(method = "itemEnteredSystem(Lnet/minecraft/world/item/ItemStack;I)V", require = 1, remap = false)
    private void stellar$invalidateAfterItemEnteredSystem(ItemStack stack, int amount, Operation<Void> original) {
        stellar$promiseOperationDepth++;
        stellar$promiseMutationGeneration++;
        try {
            original.call(stack, amount);
        } finally {
            try {
                stellar$clearCachedTotals();
            } finally {
                stellar$promiseOperationDepth--;
            }
        }
    }

    @Inject(method = "tick()V", at = @At("HEAD"), remap = false)
    private void stellar$advancePromiseEpoch(CallbackInfo ci) {
        // Cached entries are judged against this epoch, so a total stored in an earlier tick can
        // be rejected.
        stellar$tickEpoch++;
    }

    @Unique
    private int stellar$getPromiseListSize(ItemStack stack) {
        List<RequestPromise> promises = promisesByItem.get(stack.getItem());
        return promises == null ? 0 : promises.size();
    }

    @Unique
    private int stellar$callOriginalQuery(ItemStack stack, int expiryTime, Operation<Integer> original) {
        // Compared with the size after the call: if the original grows or shrinks the list, every
        // cached total is dropped.
        int listSizeBeforeQuery = stellar$getPromiseListSize(stack);
        // Queries nested inside the original bypass the cache while it runs.
        stellar$promiseOperationDepth++;
        boolean completed = false;
        try {
            int total = original.call(stack, expiryTime);
            completed = true;
            return total;
        } finally {
            try {
                // A changed count or an exception means the cached totals
                // can no longer be trusted.
                if (!completed || listSizeBeforeQuery != stellar$getPromiseListSize(stack)) {
                    stellar$promiseMutationGeneration++;
                    stellar$clearCachedTotals();
                }
            } finally {
                stellar$promiseOperationDepth--;
            }
        }
    }

    @Unique
    private void stellar$clearCachedTotals() {
        if (stellar$cachedTotals != null) {
            stellar$cachedTotals.clear();
        }
    }
}
