/*
 * Wires client events to FanParticleClientState. The pre-tick hook advances its tick counter
 * before any particles are queued, and the post-tick hook spawns what was queued for the current
 * level. Unloading a client level drops that level's state, and logging out drops all of it.
 */
package org.quatelor.stellarcreateoptimization.client.fan;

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
    public static void beginClientTick(ClientTickEvent.Pre event) {
        FanParticleClientState.beginClientTick();
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        // Requests left unflushed while there is no level are cleared by that level's next prepare
        // or flush.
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
