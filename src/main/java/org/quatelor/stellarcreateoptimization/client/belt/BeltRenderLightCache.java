package org.quatelor.stellarcreateoptimization.client.belt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.quatelor.stellarcreateoptimization.client.light.BlockEntityRenderLightCache;

/**
 * Adapts the generic same-light cache to Create belt rendering.
 */
public final class BeltRenderLightCache {
    /**
     * Both markers sit at the bottom of the int range, below any non-negative packed light value,
     * so they cannot be mistaken for a real sample.
     */
    public static final int MISS = Integer.MIN_VALUE;
    public static final int BYPASS = Integer.MIN_VALUE + 1;

    /**
     * Static facade only; every call goes to the shared block-entity light cache.
     */
    private BeltRenderLightCache() {
    }

    /**
     * Start a render frame.
     */
    public static void beginFrame() {
        BlockEntityRenderLightCache.beginFrame();
    }

    /**
     * Return cached light, {@link #MISS}, or {@link #BYPASS}.
     */
    public static int get(BlockAndTintGetter level, BlockPos pos) {
        return BlockEntityRenderLightCache.lookup(level, pos);
    }

    /** Store a sampled packed light value. */
    public static void put(BlockAndTintGetter level, BlockPos pos, int packedLight) {
        BlockEntityRenderLightCache.store(level, pos, packedLight);
    }

    /** Clear all cached entries. */
    public static void clear() {
        BlockEntityRenderLightCache.clear();
    }
}
