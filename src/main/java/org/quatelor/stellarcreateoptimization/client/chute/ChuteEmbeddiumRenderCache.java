/*
 * Removes Create chutes whose item rendering is reported as handled (stellar$isItemRenderHandled)
 * from a render section's block entity array, and caches the filtered result per array object.
 * Each scan first attaches every chute to one SectionState whose version counter is bumped by
 * markChanged. A cached entry is reused only while its stored version still equals that counter.
 * If the counter moves during a scan, the original array is returned and nothing is cached.
 * Separate results are kept for the shadow pass and the normal pass, and skipped-item diagnostics
 * are recorded only outside the shadow pass.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class ChuteEmbeddiumRenderCache {
    /**
     * Shared zero-length result that compact returns when every entity is dropped, so no new empty
     * array is made on each rebuild.
     */
    private static final BlockEntity[] EMPTY = new BlockEntity[0];
    // Weakly keyed by the section's block entity array, so dropped arrays can be collected.
    private static final Map<BlockEntity[], CachedBlockEntities> FILTERED_BLOCK_ENTITIES =
        Collections.synchronizedMap(new WeakHashMap<>());

    private ChuteEmbeddiumRenderCache() {}

    /**
     * Returns null or empty input unchanged; otherwise returns the original array or a cached
     * copy. Callers must not write into the result, because a cached copy is handed out again on
     * later calls.
     */
    public static BlockEntity[] filter(BlockEntity[] blockEntities) {
        if (blockEntities == null || blockEntities.length == 0) {
            return blockEntities;
        }

        boolean shadowPass = ChuteShaderFallbackRenderer.isRenderingShadowPass();
        CachedBlockEntities cached = FILTERED_BLOCK_ENTITIES.get(blockEntities);
        // A hit needs the stored version to match the section's current version; any markChanged
        // since the entry was built forces a rescan.
        if (cached != null && cached.version() == cached.sectionState().version()) {
            if (!shadowPass) {
                ChuteRenderDiagnostics.recordBerSkippedItems(cached.handledItemCount());
            }
            return cached.get(blockEntities, shadowPass);
        }

        // A stale entry keeps its SectionState, so chutes already attached keep pointing at the
        // same counter.
        SectionState sectionState = cached == null ? new SectionState() : cached.sectionState();
        for (BlockEntity blockEntity : blockEntities) {
            if (isChute(blockEntity)) {
                ((ChuteRenderOptimizationAccess) blockEntity).stellar$attachItemRenderSection(sectionState);
            }
        }

        // Read after attaching, so only changes during the filtering loop below are caught by the
        // check after the scan.
        int version = sectionState.version();
        BlockEntity[] filtered = null;
        BlockEntity[] shadowFiltered = null;
        int retainedCount = 0;
        int shadowRetainedCount = 0;
        int handledItemCount = 0;
        // Lazy copy: filtered stays null while everything is kept, and on the first handled chute
        // it is allocated and the kept prefix copied. Example [A, chute, B]: at index 1 the array
        // is created and A copied (retainedCount 1), then B lands in slot 1, and compact gives [A,
        // B].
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

            // The shadow array follows the same rule but is kept separately, so each pass reads
            // its own array.
            if (!itemRenderHandled) {
                if (shadowFiltered != null) {
                    shadowFiltered[shadowRetainedCount] = blockEntity;
                }
                shadowRetainedCount++;
            } else if (shadowFiltered == null) {
                shadowFiltered = new BlockEntity[blockEntities.length];
                System.arraycopy(blockEntities, 0, shadowFiltered, 0, shadowRetainedCount);
            }
        }
        // A null array stays null, meaning nothing was removed; zero retained gives EMPTY.
        filtered = compact(filtered, retainedCount);
        shadowFiltered = compact(shadowFiltered, shadowRetainedCount);

        if (version != sectionState.version()) {
            // The section changed while it was being scanned, so this result is not cached.
            ChuteRenderDiagnostics.recordSectionRebuild(true);
            return blockEntities;
        }

        CachedBlockEntities result = new CachedBlockEntities(
            sectionState, version, filtered, shadowFiltered, handledItemCount);
        FILTERED_BLOCK_ENTITIES.put(blockEntities, result);
        // Counted as a rebuild of a stale entry when one existed, otherwise as a first build.
        ChuteRenderDiagnostics.recordSectionRebuild(cached != null);
        if (!shadowPass) {
            ChuteRenderDiagnostics.recordBerSkippedItems(handledItemCount);
        }
        return result.get(blockEntities, shadowPass);
    }

    private static BlockEntity[] compact(BlockEntity[] blockEntities, int retainedCount) {
        if (blockEntities == null) {
            return null;
        }
        return retainedCount == 0 ? EMPTY : Arrays.copyOf(blockEntities, retainedCount);
    }

    private static boolean isChute(BlockEntity blockEntity) {
        // Exact class comparison, so subclasses of ChuteBlockEntity are neither attached nor
        // filtered.
        return blockEntity != null && blockEntity.getClass() == ChuteBlockEntity.class;
    }

    private record CachedBlockEntities(
        SectionState sectionState,
        int version,
        BlockEntity[] filtered,
        BlockEntity[] shadowFiltered,
        int handledItemCount
    ) {
        private BlockEntity[] get(BlockEntity[] blockEntities, boolean shadowPass) {
            // Nothing was filtered out, so the original array is used as is.
            BlockEntity[] result = shadowPass ? this.shadowFiltered : this.filtered;
            return result == null ? blockEntities : result;
        }
    }

    /**
     * Version counter of a section, bumped whenever the chutes attached to it change.
     */
    public static final class SectionState {
        /**
         * AtomicInteger keeps increments visible and whole if markChanged and filter run on
         * different threads.
         */
        private final AtomicInteger version = new AtomicInteger();

        public void markChanged() {
            this.version.incrementAndGet();
        }

        int version() {
            return this.version.get();
        }
    }
}
