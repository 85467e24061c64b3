/*
 * Drives the per-tick chute particle queue. Each client tick flushes queued particles into the
 * current level, unloading a level drops that level's state, and logging out drops all of it.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class ChuteParticleClientEvents {
    private ChuteParticleClientEvents() {
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // When there is no level, nothing is flushed this tick.
        if (level != null) {
            ChuteParticleClientState.flush(level);
        }
    }

    @SubscribeEvent
    public static void unloadLevel(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ClientLevel level) {
            ChuteParticleClientState.clear(level);
        }
    }

    @SubscribeEvent
    public static void logOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ChuteParticleClientState.clear();
    }
}
