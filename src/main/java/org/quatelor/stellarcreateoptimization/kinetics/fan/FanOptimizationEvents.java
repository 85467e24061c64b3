/*
 * Forwards NeoForge chunk, level, tick and tag-reload events to FanAirCurrentTracker, so that
 * tracked fans are marked dirty or dropped as the world changes.
 */
package org.quatelor.stellarcreateoptimization.kinetics.fan;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.quatelor.stellarcreateoptimization.config.StellarServerConfig;

@EventBusSubscriber(modid = "stellarcreateoptimization")
public final class FanOptimizationEvents {

    private FanOptimizationEvents() {
    }

    @SubscribeEvent
    public static void loadChunk(ChunkEvent.Load event) {
        // getLevel may return a non-Level accessor; only real Level instances are passed on.
        if (event.getLevel() instanceof Level level) {
            FanAirCurrentTracker.chunkLoaded(level, event.getChunk().getPos());
        }
    }

    @SubscribeEvent
    public static void unloadChunk(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof Level level) {
            FanAirCurrentTracker.chunkUnloaded(level, event.getChunk().getPos());
        }
    }

    /**
     * Drops all tracking for the unloaded level at once.
     */
    @SubscribeEvent
    public static void unloadLevel(LevelEvent.Unload event) {
        if (event.getLevel() instanceof Level level) {
            FanAirCurrentTracker.clear(level);
        }
    }

    /**
     * Fires after every level tick on both sides; the tracker itself ignores client levels and
     * non-positive intervals.
     */
    @SubscribeEvent
    public static void tickLevel(LevelTickEvent.Post event) {
        Level level = event.getLevel();
        FanAirCurrentTracker.tickPeriodicFallback(
                level,
                level.getGameTime(),
                StellarServerConfig.fanPeriodicFallbackIntervalTicks()
        );
    }

    /**
     * A tag reload marks every tracked fan dirty and drops entries for removed fans.
     */
    @SubscribeEvent
    public static void updateTags(TagsUpdatedEvent event) {
        FanAirCurrentTracker.invalidateAll();
    }
}
