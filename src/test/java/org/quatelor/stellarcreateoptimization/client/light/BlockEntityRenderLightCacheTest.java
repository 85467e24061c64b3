/*
 * Checks a per-position light cache for block entity rendering. Lookups hit after a store, a
 * periodic refresh forces one miss, dirtying a section drops only the entries in it, and only the
 * level the client currently shows is cached. Setup therefore assigns the shown level, and cleanup
 * clears both the cache and that level.
 */
package org.quatelor.stellarcreateoptimization.client.light;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BlockEntityRenderLightCacheTest {
    private static final int LIGHT = 0xF000F0;
    private final ClientLevel level = new ClientLevel();
    private final BlockPos pos = new BlockPos(20, 70, -5);

    @BeforeEach
    void showLevel() {
        // Lookups for any other level report BYPASS, so the test level must be the shown one.
        Minecraft.getInstance().level = level;
    }

    @AfterEach
    void reset() {
        BlockEntityRenderLightCache.clear();
        Minecraft.getInstance().level = null;
    }

    @Test
    void storedLightIsReusedAndRefreshedOnceEveryFourFrames() {
        assertEquals(BlockEntityRenderLightCache.MISS, BlockEntityRenderLightCache.lookup(level, pos));
        BlockEntityRenderLightCache.store(level, pos, LIGHT);
        assertEquals(LIGHT, BlockEntityRenderLightCache.lookup(level, pos));
        int misses = 0;
        for (int frame = 0; frame < 4; frame++) {
            // Each frame is started before its lookup, which advances the refresh cycle.
            BlockEntityRenderLightCache.beginFrame();
            int light = BlockEntityRenderLightCache.lookup(level, pos);
            if (light == BlockEntityRenderLightCache.MISS) {
                misses++;
            } else {
                assertEquals(LIGHT, light);
            }
        }
        // Exactly one of the four lookups misses, and the others return the stored light without a
        // new store.
        assertEquals(1, misses);
    }

    @Test
    void aDirtySectionDropsOnlyItsOwnEntries() {
        BlockPos elsewhere = new BlockPos(100, 70, -5);
        BlockEntityRenderLightCache.store(level, pos, LIGHT);
        BlockEntityRenderLightCache.store(level, elsewhere, LIGHT);
        // pos at 20, 70, -5 lies in section 1, 4, -1, since each coordinate is shifted right by 4
        // and -5 floors to -1. elsewhere, at x 100, is in section 6.
        BlockEntityRenderLightCache.sectionDirty(1, 4, -1);
        assertEquals(BlockEntityRenderLightCache.MISS, BlockEntityRenderLightCache.lookup(level, pos));
        assertEquals(LIGHT, BlockEntityRenderLightCache.lookup(level, elsewhere));
        // A fresh store after the dirty mark is kept.
        BlockEntityRenderLightCache.store(level, pos, LIGHT);
        assertEquals(LIGHT, BlockEntityRenderLightCache.lookup(level, pos));
    }

    @Test
    void levelsOtherThanTheShownOneBypassTheCache() {
        ClientLevel other = new ClientLevel();
        BlockEntityRenderLightCache.store(other, pos, LIGHT);
        // A level that is not shown reports BYPASS rather than MISS, even right after a store into
        // it.
        assertEquals(BlockEntityRenderLightCache.BYPASS, BlockEntityRenderLightCache.lookup(other, pos));
        // The store into the other level did not fill the shown level's entry.
        assertEquals(BlockEntityRenderLightCache.MISS, BlockEntityRenderLightCache.lookup(level, pos));
    }
}
