/*
 * Ties fan particle state to the client lifecycle. At the end of every client tick it flushes the
 * particles queued for the current level. When a client level unloads, that level's state is
 * dropped, and on logout all state is dropped.
 */
package org.quatelor.stellarcreateoptimization.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class FanParticleClientEvents {
    private FanParticleClientEvents() {
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        // No flush runs while no level is loaded, for example on the title screen.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            FanParticleClientState.flush(level);
        }
    }

    @SubscribeEvent
    public static void unloadLevel(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ClientLevel level) {
            FanParticleClientState.clear(level);
        }
    }

    @SubscribeEvent
    public static void logOut(ClientPlayerNetworkEvent.LoggingOut event) {
        FanParticleClientState.clear();
    }
}
