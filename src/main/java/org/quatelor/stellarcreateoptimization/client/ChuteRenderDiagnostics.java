/*
 * Collects chute-rendering counters from any thread in LongAdder fields and reports them at most
 * once per 30-second window. The record methods add to counters; a model rejection also bumps a
 * per-reason counter and remembers the latest item and reason. maybeLog, which the fallback
 * renderer calls at the start of each frame, claims the window with a compare-and-set, drains
 * every counter to zero and writes one line. Windows with no activity are drained but not logged.
 */
package org.quatelor.stellarcreateoptimization.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;

public final class ChuteRenderDiagnostics {
    /**
     * Sets both the spacing between reports and the delay before the first one; the message text
     * says 30s, so the two must change together.
     */
    private static final long LOG_INTERVAL = TimeUnit.SECONDS.toNanos(30);

    private static final LongAdder BER_SKIPPED_ITEMS = new LongAdder();
    private static final LongAdder DIRECT_ITEMS = new LongAdder();
    private static final LongAdder VANILLA_ITEMS = new LongAdder();
    private static final LongAdder RETAINED_EMPTY_SLOTS = new LongAdder();
    private static final LongAdder REUSED_SLOTS = new LongAdder();
    private static final LongAdder SWAPPED_SLOTS = new LongAdder();
    private static final LongAdder BUILT_MODELS = new LongAdder();
    private static final LongAdder REJECTED_MODELS = new LongAdder();
    private static final LongAdder SECTION_REBUILDS = new LongAdder();
    private static final LongAdder DIRTY_SECTION_REBUILDS = new LongAdder();
    private static final Map<String, LongAdder> REJECTION_REASONS = new ConcurrentHashMap<>();

    /**
     * Not reset by maybeLog, so lastRejected keeps naming the most recent rejection even in
     * windows that had none.
     */
    private static final AtomicReference<Item> LAST_REJECTED_ITEM = new AtomicReference<>();
    private static final AtomicReference<String> LAST_REJECTION_REASON = new AtomicReference<>("none");
    /**
     * Deadline in nanoseconds, first set at class load, so no report comes before one full
     * interval has passed.
     */
    private static final AtomicLong NEXT_LOG_TIME = new AtomicLong(System.nanoTime() + LOG_INTERVAL);

    private ChuteRenderDiagnostics() {
    }

    /**
     * Counts of zero or less are ignored, so the adder only grows.
     */
    public static void recordBerSkippedItems(int count) {
        if (count > 0) {
            BER_SKIPPED_ITEMS.add(count);
        }
    }

    public static void recordDirectItem() {
        DIRECT_ITEMS.increment();
    }

    public static void recordVanillaItem() {
        VANILLA_ITEMS.increment();
    }

    static void recordRetainedEmptySlot() {
        RETAINED_EMPTY_SLOTS.increment();
    }

    static void recordReusedSlot() {
        REUSED_SLOTS.increment();
    }

    static void recordSwappedSlot() {
        SWAPPED_SLOTS.increment();
    }

    static void recordModelBuilt() {
        BUILT_MODELS.increment();
    }

    /**
     * Each distinct reason string gets its own adder on first use; entries are never removed, only
     * zeroed when drained.
     */
    static void recordModelRejected(Item item, String reason) {
        REJECTED_MODELS.increment();
        REJECTION_REASONS.computeIfAbsent(reason, ignored -> new LongAdder()).increment();
        LAST_REJECTED_ITEM.set(item);
        LAST_REJECTION_REASON.set(reason);
    }

    static void recordSectionRebuild(boolean dirty) {
        SECTION_REBUILDS.increment();
        if (dirty) {
            DIRTY_SECTION_REBUILDS.increment();
        }
    }

    public static void maybeLog() {
        long now = System.nanoTime();
        long nextLogTime = NEXT_LOG_TIME.get();
        // Returns early before the deadline, and also when another caller's compare-and-set moved
        // the deadline first, so only one caller per window drains and logs.
        if (now < nextLogTime || !NEXT_LOG_TIME.compareAndSet(nextLogTime, now + LOG_INTERVAL)) {
            return;
        }

        long berSkippedItems = BER_SKIPPED_ITEMS.sumThenReset();
        long directItems = DIRECT_ITEMS.sumThenReset();
        long vanillaItems = VANILLA_ITEMS.sumThenReset();
        long retainedEmptySlots = RETAINED_EMPTY_SLOTS.sumThenReset();
        long reusedSlots = REUSED_SLOTS.sumThenReset();
        long swappedSlots = SWAPPED_SLOTS.sumThenReset();
        long builtModels = BUILT_MODELS.sumThenReset();
        long rejectedModels = REJECTED_MODELS.sumThenReset();
        long sectionRebuilds = SECTION_REBUILDS.sumThenReset();
        long dirtySectionRebuilds = DIRTY_SECTION_REBUILDS.sumThenReset();
        String rejectionReasons = drainRejectionReasons();
        // The dirty subtotal is left out because each dirty rebuild is already counted in
        // sectionRebuilds.
        long totalActivity = berSkippedItems + directItems + vanillaItems + retainedEmptySlots + reusedSlots
            + swappedSlots + builtModels + rejectedModels + sectionRebuilds;
        if (totalActivity == 0) {
            return;
        }

        String message = "Chute rendering diagnostics/30s: routes[berSkipped={}, direct={}, vanilla={}], slots[emptyRetained={}, reused={}, swapped={}], models[built={}, rejected={}, reasons={}, lastRejected={}], sectionCache[rebuilds={}, dirtyRebuilds={}]";
        Object[] arguments = {
            berSkippedItems, directItems, vanillaItems,
            retainedEmptySlots, reusedSlots, swappedSlots,
            builtModels, rejectedModels, rejectionReasons, getLastRejectedItem(),
            sectionRebuilds, dirtySectionRebuilds,
        };
        // Windows with vanilla items or rejected models are logged at info; windows with only
        // other activity stay at debug.
        if (vanillaItems > 0 || rejectedModels > 0) {
            StellarCreateOptimization.LOGGER.info(message, arguments);
        } else {
            StellarCreateOptimization.LOGGER.debug(message, arguments);
        }
    }

    /**
     * Joins reasons with a nonzero count as key=count pairs separated by commas, in the map's
     * unspecified order; e.g. two reasons counted 3 and 1 give "a=3,b=1". An empty or all-zero map
     * yields "none".
     */
    private static String drainRejectionReasons() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, LongAdder> entry : REJECTION_REASONS.entrySet()) {
            long count = entry.getValue().sumThenReset();
            if (count == 0) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(',');
            }
            result.append(entry.getKey()).append('=').append(count);
        }
        return result.isEmpty() ? "none" : result.toString();
    }

    private static String getLastRejectedItem() {
        Item item = LAST_REJECTED_ITEM.get();
        // Reads the item and the reason separately, so a concurrent rejection can pair one item
        // with the next item's reason.
        return item == null ? "none" : BuiltInRegistries.ITEM.getKey(item) + " (" + LAST_REJECTION_REASON.get() + ")";
    }
}
