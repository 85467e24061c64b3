/*
 * Filters block entity arrays so that chutes whose item rendering is handled elsewhere are left
 * out, and in the shadow pass every chute is left out. Each result is cached against the exact
 * input array, together with a SectionState whose version was read before filtering. Every chute
 * in the array gets that SectionState attached, and a markChanged call on it forces the next
 * non-shadow call to filter again. If the version moves while filtering is under way, nothing is
 * cached for that call. ChuteRenderDiagnostics records the rebuilds and the skipped item counts.
 */
package org.quatelor.stellarcreateoptimization.client;

import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Caches filtered block entity arrays keyed by the array passed in. The
 * {@link WeakHashMap} drops an entry once its key array is no longer referenced.
 */
public final class ChuteSodiumRenderCache {
    /**
     * Shared zero-length result for arrays whose every entry was dropped, so an all-filtered
     * result allocates nothing.
     */
    private static final BlockEntity[] EMPTY = new BlockEntity[0];
    /**
     * Arrays do not override equals, so lookups match only the same array instance. The
     * synchronized wrapper makes each get or put atomic, but not the pair of them.
     */
    private static final Map<BlockEntity[], CachedBlockEntities> FILTERED_BLOCK_ENTITIES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ChuteSodiumRenderCache() {
    }

    /**
     * Returns the input array itself when nothing is dropped for the current pass, otherwise a
     * trimmed copy; null and empty inputs come back unchanged and are never cached.
     */
    public static BlockEntity[] filter(BlockEntity[] blockEntities) {
        if (blockEntities == null || blockEntities.length == 0) {
            return blockEntities;
        }

        boolean shadowPass = ChuteShaderFallbackRenderer.isRenderingShadowPass();
        CachedBlockEntities cached = FILTERED_BLOCK_ENTITIES.get(blockEntities);
        if (cached != null) {
            // Shadow-pass lookups reuse any cached entry without checking its version and record
            // no skipped items.
            if (shadowPass) {
                return cached.get(blockEntities, true);
            }

            // Reuse the cached result while the section state is unchanged.
            if (cached.version == cached.sectionState.version()) {
                ChuteRenderDiagnostics.recordBerSkippedItems(cached.handledItemCount);
                return cached.get(blockEntities, false);
            }
        }

        // Reusing the cached SectionState keeps the object already attached to the chutes, so
        // their markChanged calls keep reaching this entry.
        SectionState sectionState = cached == null ? new SectionState() : cached.sectionState;
        for (BlockEntity blockEntity : blockEntities) {
            if (isChute(blockEntity)) {
                ((ChuteRenderOptimizationAccess) blockEntity).stellar$attachItemRenderSection(sectionState);
            }
        }

        // The version is read only after every chute is attached, so the check after the loop
        // catches any change made during the filtering pass.
        int version = sectionState.version();
        BlockEntity[] filtered = null;
        BlockEntity[] shadowFiltered = null;
        int retainedCount = 0;
        int shadowRetainedCount = 0;
        int handledItemCount = 0;
        // Builds two filters in one pass: filtered drops handled chutes, shadowFiltered drops
        // every chute. Each stays null until its first dropped entry, when the retained prefix is
        // copied in. For [A, C, B] with C a handled chute, filtered is created at C with A copied
        // to index 0, then B goes to index 1, and retainedCount ends at 2.
        for (BlockEntity blockEntity : blockEntities) {
            boolean chute = isChute(blockEntity);
            boolean itemRenderHandled = chute
                    && ((ChuteRenderOptimizationAccess) blockEntity).stellar$isItemRenderHandled();
            if (!itemRenderHandled) {
                if (filtered != null) {
                    filtered[retainedCount] = blockEntity;
                }
                retainedCount++;
            } else if (filtered == null) {
                filtered = new BlockEntity[blockEntities.length];
                System.arraycopy(blockEntities, 0, filtered, 0, retainedCount);
            }
            if (itemRenderHandled) {
                handledItemCount++;
            }

            if (!chute) {
                if (shadowFiltered != null) {
                    shadowFiltered[shadowRetainedCount] = blockEntity;
                }
                shadowRetainedCount++;
            } else if (shadowFiltered == null) {
                shadowFiltered = new BlockEntity[blockEntities.length];
                System.arraycopy(blockEntities, 0, shadowFiltered, 0, shadowRetainedCount);
            }
        }
        // compact leaves null as null (nothing dropped), turns a zero count into EMPTY, and
        // otherwise trims to the retained length.
        filtered = compact(filtered, retainedCount);
        shadowFiltered = compact(shadowFiltered, shadowRetainedCount);

        // The section changed mid-pass, so the result is not stored. The main pass gets the
        // unfiltered array, and the shadow pass still gets chutes removed when any were found.
        if (version != sectionState.version()) {
            ChuteRenderDiagnostics.recordSectionRebuild(true);
            return shadowPass && shadowFiltered != null ? shadowFiltered : blockEntities;
        }

        CachedBlockEntities result = new CachedBlockEntities(sectionState, version, filtered,
                shadowFiltered, handledItemCount);
        FILTERED_BLOCK_ENTITIES.put(blockEntities, result);
        // Passes true when an older entry for this array existed and was replaced.
        ChuteRenderDiagnostics.recordSectionRebuild(cached != null);
        if (!shadowPass) {
            ChuteRenderDiagnostics.recordBerSkippedItems(handledItemCount);
        }
        // get falls back to the input array when the chosen filter stayed null.
        return result.get(blockEntities, shadowPass);
    }

    private static BlockEntity[] compact(BlockEntity[] blockEntities, int retainedCount) {
        if (blockEntities == null) {
            return null;
        }
        if (retainedCount == 0) {
            return EMPTY;
        }
        return Arrays.copyOf(blockEntities, retainedCount);
    }

    private static boolean isChute(BlockEntity blockEntity) {
        // Exact class match, so subclasses of ChuteBlockEntity are treated as ordinary block
        // entities and never cast to ChuteRenderOptimizationAccess.
        return blockEntity != null && blockEntity.getClass() == ChuteBlockEntity.class;
    }

    /**
     * Version counter shared by the cached entry and every chute attached to it. markChanged bumps
     * it atomically, which makes the entry's stored version stale.
     */
    public static final class SectionState {
        private final AtomicInteger version = new AtomicInteger();

        public void markChanged() {
            version.incrementAndGet();
        }

        int version() {
            return version.get();
        }
    }

    private record CachedBlockEntities(SectionState sectionState, int version, BlockEntity[] filtered,
                                       BlockEntity[] shadowFiltered, int handledItemCount) {
        /**
         * Picks the shadow or main result for the pass and returns the original array when that
         * filter was never created.
         */
        private BlockEntity[] get(BlockEntity[] blockEntities, boolean shadowPass) {
            BlockEntity[] result = shadowPass ? shadowFiltered : filtered;
            return result == null ? blockEntities : result;
        }
    }
}
