/*
 * Builds and caches filtered copies of a render section's block entity array so that chutes whose
 * item rendering is handled elsewhere are skipped in the normal pass, and every chute is skipped
 * in the shadow pass. Results are keyed by the identity of the incoming array. Each entry stores
 * the SectionState version it was built against. Every chute in the array gets that SectionState
 * attached, so a later markChanged call makes the next filter call rebuild the entry. Diagnostics
 * record skipped item counts and rebuilds.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class ChuteSodiumRenderCache {
    private static final BlockEntity[] EMPTY = new BlockEntity[0];
    /**
     * Arrays compare by identity, so each distinct array object gets its own entry, and the weak
     * keys let the entry go once the array is unreachable; the synchronized wrapper serialises get
     * and put from multiple threads.
     */
    private static final Map<BlockEntity[], CachedBlockEntities> FILTERED_BLOCK_ENTITIES = Collections.synchronizedMap(new WeakHashMap<>());

    private ChuteSodiumRenderCache() {
    }

    /**
     * Null or empty input is returned as is; when nothing needs dropping the same array object
     * comes back, so callers cannot assume a copy.
     */
    public static BlockEntity[] filter(BlockEntity[] blockEntities) {
        if (blockEntities == null || blockEntities.length == 0) {
            return blockEntities;
        }
        boolean shadowPass = ChuteShaderFallbackRenderer.isRenderingShadowPass();
        CachedBlockEntities cached = FILTERED_BLOCK_ENTITIES.get(blockEntities);
        if (cached != null) {
            // The shadow list depends only on whether an entry is a chute, not on the handled
            // flags, so it is served without checking the version.
            if (shadowPass) {
                return cached.get(blockEntities, true);
            }
            if (cached.version == cached.sectionState.version()) {
                ChuteRenderDiagnostics.recordBerSkippedItems(cached.handledItemCount);
                return cached.get(blockEntities, false);
            }
        }

        // An existing entry's SectionState is reused so chutes already attached keep pointing at
        // the same counter.
        SectionState sectionState = cached == null ? new SectionState() : cached.sectionState;
        // Attaching happens before the version snapshot, so a change signalled through the
        // attached state after this point is caught by the check further down.
        for (BlockEntity blockEntity : blockEntities) {
            if (isChute(blockEntity)) {
                ((ChuteRenderOptimizationAccess) blockEntity).stellar$attachItemRenderSection(sectionState);
            }
        }
        int version = sectionState.version();

        // Both output arrays stay null until the first entity that must be dropped; then the
        // retained prefix is copied in. Example: [A, chute C handled, B] allocates at C, copies A,
        // then stores B at index 1, giving retainedCount 2 and [A, B] after compacting.
        BlockEntity[] filtered = null;
        BlockEntity[] shadowFiltered = null;
        int retainedCount = 0;
        int shadowRetainedCount = 0;
        int handledItemCount = 0;
        for (BlockEntity blockEntity : blockEntities) {
            boolean chute = isChute(blockEntity);
            boolean itemRenderHandled = chute && ((ChuteRenderOptimizationAccess) blockEntity).stellar$isItemRenderHandled();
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
            // The shadow list drops every chute, handled or not.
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

        // A null result means nothing was dropped, and the cached entry then falls back to the
        // original array.
        filtered = compact(filtered, retainedCount);
        shadowFiltered = compact(shadowFiltered, shadowRetainedCount);
        if (version != sectionState.version()) {
            // The old entry, if any, is left with its stale version, so the next call fails the
            // version check and rebuilds again.
            ChuteRenderDiagnostics.recordSectionRebuild(true);
            // The section changed while filtering; skip caching and use the unfiltered list outside the shadow pass.
            return shadowPass && shadowFiltered != null ? shadowFiltered : blockEntities;
        }

        CachedBlockEntities result = new CachedBlockEntities(
                sectionState,
                version,
                filtered,
                shadowFiltered,
                handledItemCount
        );
        FILTERED_BLOCK_ENTITIES.put(blockEntities, result);
        // True means an earlier entry was replaced, false means a first build for this array.
        ChuteRenderDiagnostics.recordSectionRebuild(cached != null);
        if (!shadowPass) {
            ChuteRenderDiagnostics.recordBerSkippedItems(handledItemCount);
        }
        return result.get(blockEntities, shadowPass);
    }

    /**
     * Returns null when nothing was dropped, the shared EMPTY array when everything was dropped,
     * and otherwise a copy trimmed to retainedCount.
     */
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
        // An exact class match, so subclasses of ChuteBlockEntity are treated as ordinary block
        // entities.
        return blockEntity != null && blockEntity.getClass() == ChuteBlockEntity.class;
    }

    /**
     * A per-section change counter; an atomic integer lets markChanged be called from a different
     * thread than filter and still be seen by it.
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

    /**
     * get picks the list for the pass and returns the original array when that list is null.
     */
    private record CachedBlockEntities(SectionState sectionState, int version, BlockEntity[] filtered, BlockEntity[] shadowFiltered, int handledItemCount) {
        private BlockEntity[] get(BlockEntity[] blockEntities, boolean shadowPass) {
            BlockEntity[] result = shadowPass ? shadowFiltered : filtered;
            return result == null ? blockEntities : result;
        }
    }
}
