/*
 * Counts chute item rendering events across the render paths, slot handling, model building and
 * rejection, section cache rebuilds and extended vertex writing, and reports them every 30
 * seconds. The record methods add to LongAdders and may be called from any thread. maybeLog is
 * meant to be called often. Once a window has passed, the single caller that wins the
 * compare-and-set drains every counter with sumThenReset and logs one line. The line is at info
 * level when vanilla items or model rejections were seen, and at debug otherwise. A window with no
 * counted activity logs nothing.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;

public final class ChuteRenderDiagnostics {
    /**
     * Compared against System.nanoTime, so changes to the wall clock do not shift the reporting
     * window.
     */
    private static final long LOG_INTERVAL = TimeUnit.SECONDS.toNanos(30);

    private static final LongAdder BER_SKIPPED_ITEMS = new LongAdder();
    private static final LongAdder VBO_ITEMS = new LongAdder();
    private static final LongAdder VBO_BUILDS = new LongAdder();
    private static final LongAdder DIRECT_ITEMS = new LongAdder();
    private static final LongAdder VANILLA_ITEMS = new LongAdder();
    private static final LongAdder RETAINED_EMPTY_SLOTS = new LongAdder();
    private static final LongAdder REUSED_SLOTS = new LongAdder();
    private static final LongAdder SWAPPED_SLOTS = new LongAdder();
    private static final LongAdder BUILT_MODELS = new LongAdder();
    private static final LongAdder REJECTED_MODELS = new LongAdder();
    private static final LongAdder SECTION_REBUILDS = new LongAdder();
    private static final LongAdder DIRTY_SECTION_REBUILDS = new LongAdder();
    private static final LongAdder EXTENDED_ITEMS = new LongAdder();
    private static final LongAdder EXTENDED_QUADS = new LongAdder();
    private static final LongAdder EXTENDED_TEMPLATE_MISSES = new LongAdder();
    private static final LongAdder EXTENDED_FALLBACK_QUADS = new LongAdder();
    /**
     * Holds one adder per distinct reason string, created on first use. Draining resets entries
     * but never removes them, so the map grows only with the number of distinct reasons.
     */
    private static final Map<String, LongAdder> REJECTION_REASONS = new ConcurrentHashMap<>();
    /**
     * These two are written separately and are never reset by maybeLog, so the report shows the
     * most recent rejection ever recorded, even one from an earlier window.
     */
    private static final AtomicReference<Item> LAST_REJECTED_ITEM = new AtomicReference<>();
    private static final AtomicReference<String> LAST_REJECTION_REASON = new AtomicReference<>("none");
    /**
     * The first report can come no earlier than one interval after this class is initialised.
     */
    private static final AtomicLong NEXT_LOG_TIME = new AtomicLong(System.nanoTime() + LOG_INTERVAL);

    private ChuteRenderDiagnostics() {
    }

    /**
     * Zero and negative counts are ignored, so callers can pass a raw batch size.
     */
    public static void recordBerSkippedItems(int count) {
        if (count > 0) {
            BER_SKIPPED_ITEMS.add(count);
        }
    }

    public static void recordDirectItem() {
        DIRECT_ITEMS.increment();
    }

    public static void recordVboItem() {
        VBO_ITEMS.increment();
    }

    public static void recordVboBuild() {
        VBO_BUILDS.increment();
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

    static void recordModelRejected(Item item, String reason) {
        REJECTED_MODELS.increment();
        // The reason is a ConcurrentHashMap key, so a null reason throws NullPointerException
        // here, before the last-rejection fields are updated.
        REJECTION_REASONS.computeIfAbsent(reason, ignored -> new LongAdder()).increment();
        LAST_REJECTED_ITEM.set(item);
        LAST_REJECTION_REASON.set(reason);
    }

    static void recordSectionRebuild(boolean dirty) {
        // Every rebuild is counted here, and dirty rebuilds are also counted in a second counter,
        // so dirtyRebuilds is a subset of rebuilds.
        SECTION_REBUILDS.increment();

        if (dirty) {
            DIRTY_SECTION_REBUILDS.increment();
        }
    }

    /**
     * The extended counters come from ChuteItemExtendedVertexWriter: items with at least one quad
     * written, quads written (a miss built a new quad template), and quads handed back because
     * their pose was not supported.
     */
    static void recordExtendedItem() {
        EXTENDED_ITEMS.increment();
    }

    static void recordExtendedQuad(boolean templateMiss) {
        EXTENDED_QUADS.increment();

        if (templateMiss) {
            EXTENDED_TEMPLATE_MISSES.increment();
        }
    }

    static void recordExtendedFallbackQuad() {
        EXTENDED_FALLBACK_QUADS.increment();
    }

    public static void maybeLog() {
        long now = System.nanoTime();
        // Example: NEXT_LOG_TIME is T, and two threads both read T at or after T. One of them
        // moves it to now plus 30 s and reports. The other's compare-and-set fails, so it returns.
        long nextLogTime = NEXT_LOG_TIME.get();

        // Only one caller per interval wins the CAS and emits the report
        if (now < nextLogTime || !NEXT_LOG_TIME.compareAndSet(nextLogTime, now + LOG_INTERVAL)) {
            return;
        }

        // The instance cache reports its own diagnostics only when both Sodium and Iris are
        // loaded. This runs before the activity check, so it happens every window, even when every
        // counter below is zero.
        if (ModList.get().isLoaded("sodium") && ModList.get().isLoaded("iris")) {
            ChuteItemInstanceCache.logDiagnostics();
        }

        // Each counter is drained separately. An increment that races with draining lands in
        // either this window or the next, and is never lost.
        long berSkippedItems = BER_SKIPPED_ITEMS.sumThenReset();
        long vboItems = VBO_ITEMS.sumThenReset();
        long vboBuilds = VBO_BUILDS.sumThenReset();
        long directItems = DIRECT_ITEMS.sumThenReset();
        long vanillaItems = VANILLA_ITEMS.sumThenReset();
        long retainedEmptySlots = RETAINED_EMPTY_SLOTS.sumThenReset();
        long reusedSlots = REUSED_SLOTS.sumThenReset();
        long swappedSlots = SWAPPED_SLOTS.sumThenReset();
        long builtModels = BUILT_MODELS.sumThenReset();
        long rejectedModels = REJECTED_MODELS.sumThenReset();
        long sectionRebuilds = SECTION_REBUILDS.sumThenReset();
        long dirtySectionRebuilds = DIRTY_SECTION_REBUILDS.sumThenReset();
        long extendedItems = EXTENDED_ITEMS.sumThenReset();
        long extendedQuads = EXTENDED_QUADS.sumThenReset();
        long extendedTemplateMisses = EXTENDED_TEMPLATE_MISSES.sumThenReset();
        long extendedFallbackQuads = EXTENDED_FALLBACK_QUADS.sumThenReset();
        String rejectionReasons = drainRejectionReasons();

        // vboBuilds, dirtySectionRebuilds, extendedItems and extendedTemplateMisses are left out
        // of the sum. A window holding only those counts is not logged, and because they were
        // already reset, those counts are dropped.
        long totalActivity = berSkippedItems + vboItems + directItems + vanillaItems
                + retainedEmptySlots + reusedSlots + swappedSlots
                + builtModels + rejectedModels + sectionRebuilds
                + extendedQuads + extendedFallbackQuads;

        if (totalActivity == 0) {
            return;
        }

        // The 18 placeholders must stay in the same order as the arguments array below. vboBuilds
        // is printed inside models[], even though it is drained next to the route counters.
        String message = "Chute rendering diagnostics/30s: routes[berSkipped={}, vbo={}, direct={}, vanilla={}], "
                + "slots[emptyRetained={}, reused={}, swapped={}], "
                + "models[built={}, rejected={}, reasons={}, lastRejected={}, vboBuilds={}], "
                + "sectionCache[rebuilds={}, dirtyRebuilds={}], "
                + "extended[items={}, quads={}, templateMisses={}, fallbackQuads={}]";

        Object[] arguments = {
                berSkippedItems, vboItems, directItems, vanillaItems,
                retainedEmptySlots, reusedSlots, swappedSlots,
                builtModels, rejectedModels, rejectionReasons, getLastRejectedItem(), vboBuilds,
                sectionRebuilds, dirtySectionRebuilds,
                extendedItems, extendedQuads, extendedTemplateMisses, extendedFallbackQuads
        };

        // Vanilla fallbacks and rejected models raise the line to info level, so they are visible
        // without debug logging.
        if (vanillaItems > 0 || rejectedModels > 0) {
            StellarCreateOptimization.LOGGER.info(message, arguments);
        } else {
            StellarCreateOptimization.LOGGER.debug(message, arguments);
        }
    }

    private static String drainRejectionReasons() {
        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, LongAdder> entry : REJECTION_REASONS.entrySet()) {
            // Resetting each entry in place keeps the adder alive for reuse. An entry that drains
            // to zero is skipped, so reasons that went quiet drop out of the report.
            long count = entry.getValue().sumThenReset();

            if (count == 0) {
                continue;
            }

            if (!result.isEmpty()) {
                result.append(',');
            }

            // Builds text such as "a=3,b=1". The order follows the map's iteration and is not
            // fixed.
            result.append(entry.getKey()).append('=').append(count);
        }

        // An empty result is shown as "none" rather than as an empty field.
        return result.isEmpty() ? "none" : result.toString();
    }

    private static String getLastRejectedItem() {
        Item item = LAST_REJECTED_ITEM.get();

        // Formats the registry key followed by the last reason in parentheses, or "none" if
        // nothing has been rejected since startup.
        return item == null
                ? "none"
                : BuiltInRegistries.ITEM.getKey(item) + " (" + LAST_REJECTION_REASON.get() + ")";
    }
}
