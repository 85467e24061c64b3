/*
 * Verifies the per-level index that finds which fluid gun's belt behaviour should process a belt
 * position. Before each test the environment is a dedicated server and the mixin plugin is loaded
 * with fluidlogistics in the mod list; afterwards both are reset. Guns are placed in chunk 0,0 and
 * indexed through the level-load and chunk-load handlers. lookup returns handled(), which tells
 * whether the index answered, and behaviour(), the chosen gun's behaviour or null.
 */
package org.quatelor.stellarcreateoptimization.compat.fluidlogistics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.StellarMixinPlugin;

class MechanicalFluidGunBeltIndexTest {
    private static final BlockPos BELT = new BlockPos(4, 64, 4);

    /**
     * A new test instance is made per test, so each test gets a fresh level and its own index.
     */
    private final ServerLevel level = new ServerLevel(new MinecraftServer());

    @BeforeEach
    void detectLegacyScan() {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        // The dist and the mod list are set before onLoad so that the plugin sees them when it
        // loads.
        loadPlugin(Map.of("fluidlogistics", Path.of(".")));
    }

    @AfterEach
    void reset() {
        // Reloads the plugin with no mods and restores the client dist so other tests start from
        // it.
        loadPlugin(Map.of());
        FMLEnvironment.dist = Dist.CLIENT;
    }

    @Test
    void lookupGivesTheNearestGunPrunesRemovedGunsAndPassesThroughOnClients() {
        // Squared distances to the belt at (4, 64, 4): 8 for the near gun and 32 for the far one.
        TestFluidGun near = new TestFluidGun(new BlockPos(2, 64, 2), BELT);
        TestFluidGun far = new TestFluidGun(new BlockPos(8, 64, 8), BELT);
        LevelChunk chunk = loadChunkWith(near, far);

        assertSame(near.behaviour, lookup().behaviour());

        // Removing the near gun's entity takes it out of the answer, leaving the far gun.
        chunk.removeBlockEntity(near.getBlockPos());
        assertSame(far.behaviour, lookup().behaviour());

        // On a client level the lookup is not handled, so the caller falls back to its own path.
        assertFalse(MechanicalFluidGunBeltIndex.lookup(new ClientLevel(), BELT).handled());
    }

    @Test
    void ordersAndFiltersGunsLikeTheLegacyScan() {
        // Equal distance: lower z wins over insertion order; a gun 6 blocks away is outside the scan
        // cube; a gun that is no candidate (stopped, no source) is skipped.
        TestFluidGun higherZ = new TestFluidGun(new BlockPos(4, 64, 5), BELT);
        // The gun at (5, 64, 4) is 1 away, the same as the one at (4, 64, 5); of the two, the
        // lower z wins.
        TestFluidGun lowerZ = new TestFluidGun(new BlockPos(5, 64, 4), BELT);
        // Here dx is 6, which is outside the cube that is scanned.
        TestFluidGun outside = new TestFluidGun(new BlockPos(10, 64, 4), BELT);
        // This gun is also 1 away but reports no candidate, so it is skipped.
        TestFluidGun stopped = new TestFluidGun(new BlockPos(4, 65, 4), BELT);
        stopped.candidate = false;
        loadChunkWith(higherZ, lowerZ, outside, stopped);

        assertSame(lowerZ.behaviour, lookup().behaviour());

        // A complete index answers "no gun" for a belt nobody targets, without a scan.
        MechanicalFluidGunBeltIndex.Lookup none = MechanicalFluidGunBeltIndex.lookup(level, new BlockPos(9, 64, 9));
        // The lookup is handled with a null behaviour, meaning the index answered that no gun
        // targets this belt.
        assertTrue(none.handled());
        assertNull(none.behaviour());
    }

    @Test
    void passesThroughUntilTheLevelLoadsAndAfterAGunFailsToIndex() {
        TestFluidGun gun = new TestFluidGun(new BlockPos(2, 64, 2), BELT);
        // The chunk loads before the level-load event, so no index exists yet and the lookup
        // passes through.
        level.getChunk(0, 0).setBlockEntity(gun);
        MechanicalFluidGunBeltIndex.onChunkLoad(new ChunkEvent.Load(level.getChunk(0, 0), false));
        assertFalse(lookup().handled());

        MechanicalFluidGunBeltIndex.onLevelLoad(new LevelEvent.Load(level));
        BlockEntity broken = new TestFluidGun(new BlockPos(3, 64, 3), BELT) {
            @Override
            public long[] stellar$getAbsoluteTargetPositions() {
                throw new NoSuchMethodError("getTargets");
            }
        };
        level.getChunk(0, 0).setBlockEntity(broken);
        // Indexing the chunk again meets the broken gun.
        MechanicalFluidGunBeltIndex.onChunkLoad(new ChunkEvent.Load(level.getChunk(0, 0), false));
        // The failure disables the whole level's index, the good gun included.
        assertFalse(lookup().handled());
    }

    private LevelChunk loadChunkWith(BlockEntity... guns) {
        // The level-load event must come before the chunk load, or the chunk is not indexed.
        MechanicalFluidGunBeltIndex.onLevelLoad(new LevelEvent.Load(level));
        LevelChunk chunk = level.getChunk(0, 0);
        for (BlockEntity gun : guns) {
            chunk.setBlockEntity(gun);
        }
        MechanicalFluidGunBeltIndex.onChunkLoad(new ChunkEvent.Load(chunk, false));
        return chunk;
    }

    private MechanicalFluidGunBeltIndex.Lookup lookup() {
        return MechanicalFluidGunBeltIndex.lookup(level, BELT);
    }

    private static void loadPlugin(Map<String, Path> mods) {
        // Sets the visible mod list, then reruns the plugin's load so that it reads the new list.
        LoadingModList.of(mods);
        new StellarMixinPlugin().onLoad("org.quatelor.stellarcreateoptimization.mixin");
    }
}
