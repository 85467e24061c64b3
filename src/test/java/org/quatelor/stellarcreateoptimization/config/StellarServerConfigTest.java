/*
 * Checks the server config's load, reload and unload handling. Before each test a server starts
 * with fluidlogistics loaded in a dedicated-server environment; afterwards it stops and the config
 * and plugin return to defaults. Switching the fluid gun index off or on queues one task on the
 * server for each change, and no task when the value is unchanged. Unloading restores every
 * published value to its default.
 */
package org.quatelor.stellarcreateoptimization.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.StellarMixinPlugin;
import org.quatelor.stellarcreateoptimization.compat.fluidlogistics.MechanicalFluidGunBeltIndex;
import org.quatelor.stellarcreateoptimization.compat.fluidlogistics.TestFluidGun;

class StellarServerConfigTest {
    /**
     * One ModConfig serves every event, so the handlers see the same config object each time.
     */
    private static final ModConfig CONFIG =
            new ModConfig(ModConfig.Type.SERVER, StellarServerConfig.SPEC, "stellarcreateoptimization");
    private static final BlockPos BELT = new BlockPos(4, 64, 4);

    /**
     * The server's pending task count shows how many index notifications have been queued.
     */
    private final MinecraftServer server = new MinecraftServer();

    @BeforeEach
    void startServerWithFluidLogistics() {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        loadPlugin(Map.of("fluidlogistics", Path.of(".")));
        // Marks this server as starting so that the config handlers have a server to queue work
        // on.
        ServerLifecycleHooks.handleServerAboutToStart(server);
    }

    @AfterEach
    void reset() {
        ServerLifecycleHooks.handleServerStopped(server);
        StellarServerConfig.SPEC.resetToDefaults();
        // Unloading after the reset leaves the published values at their defaults for the next
        // test.
        StellarServerConfig.onConfigUnloaded(new ModConfigEvent.Unloading(CONFIG));
        loadPlugin(Map.of());
        FMLEnvironment.dist = Dist.CLIENT;
    }

    @Test
    void turningTheFluidGunIndexOffPreparesAndNotifiesTheIndexOnce() {
        ServerLevel level = new ServerLevel(server);
        MechanicalFluidGunBeltIndex.onLevelLoad(new LevelEvent.Load(level));
        LevelChunk chunk = level.getChunk(0, 0);
        chunk.setBlockEntity(new TestFluidGun(new BlockPos(2, 64, 2), BELT));
        MechanicalFluidGunBeltIndex.onChunkLoad(new ChunkEvent.Load(chunk, false));
        StellarServerConfig.onConfigLoaded(new ModConfigEvent.Loading(CONFIG));
        // With the index built and the config loaded, lookups are handled.
        assertTrue(MechanicalFluidGunBeltIndex.lookup(level, BELT).handled());

        set("belt.fluidGunTargetIndexEnabled", false);
        // Turning the index off queues exactly one task.
        StellarServerConfig.onConfigLoaded(new ModConfigEvent.Loading(CONFIG));
        assertFalse(StellarServerConfig.fluidGunBeltIndexEnabled());
        assertEquals(1, server.getPendingTasksCount());

        // No toggle, no second notification.
        StellarServerConfig.onConfigReloaded(new ModConfigEvent.Reloading(CONFIG));
        // A reload that does not change the value queues nothing more.
        assertEquals(1, server.getPendingTasksCount());

        // Back on: the prepared (incomplete) index passes through until its queued rebuild runs.
        set("belt.fluidGunTargetIndexEnabled", true);
        // Turning it back on queues a second task.
        StellarServerConfig.onConfigReloaded(new ModConfigEvent.Reloading(CONFIG));
        assertEquals(2, server.getPendingTasksCount());
        // The index prepared for the rebuild is incomplete, so lookups pass through until the
        // queued task runs.
        assertFalse(MechanicalFluidGunBeltIndex.lookup(level, BELT).handled());
    }

    @Test
    void unloadingRestoresTheDefaults() {
        set("chute.negativeCacheTicks", 10);
        set("fan.periodicFallbackIntervalTicks", 40);
        set("fluidTank.controllerCacheLifetime", 50);
        set("boiler.tickRate", 4);
        set("belt.fluidGunTargetIndexEnabled", false);
        StellarServerConfig.onConfigLoaded(new ModConfigEvent.Loading(CONFIG));
        // The loaded value is published, as the tick rate of 4 shows.
        assertEquals(4, StellarServerConfig.boilerTickRate());

        // Unloading restores the defaults even though the spec still holds the values set above.
        StellarServerConfig.onConfigUnloaded(new ModConfigEvent.Unloading(CONFIG));

        // The defaults are 5, 20, 20 and 1, with the fluid gun index enabled.
        assertEquals(5, StellarServerConfig.chuteNegativeCacheTicks());
        assertEquals(20, StellarServerConfig.fanPeriodicFallbackIntervalTicks());
        assertEquals(20, StellarServerConfig.controllerCacheLifetime());
        assertEquals(1, StellarServerConfig.boilerTickRate());
        assertTrue(StellarServerConfig.fluidGunBeltIndexEnabled());
    }

    private static void set(String path, Object value) {
        StellarServerConfig.SPEC.getValues().get(path).set(value);
    }

    private static void loadPlugin(Map<String, Path> mods) {
        LoadingModList.of(mods);
        new StellarMixinPlugin().onLoad("org.quatelor.stellarcreateoptimization.mixin");
    }
}
