/*
 * Registers a client reload listener that throws away the belt body VBO cache after each resource
 * reload.
 */
package org.quatelor.stellarcreateoptimization.client;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCompatibility;

@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientResourceReloadEvents {
    private ClientResourceReloadEvents() {
    }

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
            if (BeltBodyVboCompatibility.isAvailable()) {
                BeltBodyVboCache.onResourceReload();
            }
        });
    }
}
