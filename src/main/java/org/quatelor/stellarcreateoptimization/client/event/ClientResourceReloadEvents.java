/*
 * Registers one client reload listener that runs after each resource reload, dropping the belt
 * body VBO cache when its compatibility check passes and clearing the block-break effect limiter
 * every time.
 */
package org.quatelor.stellarcreateoptimization.client.event;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCompatibility;
import org.quatelor.stellarcreateoptimization.client.particle.BlockBreakEffectLimiter;

@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class ClientResourceReloadEvents {
    private ClientResourceReloadEvents() {
    }

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast lets a lambda stand in as a ResourceManagerReloadListener, whose single method
        // receives the resource manager on each reload.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
            if (BeltBodyVboCompatibility.isAvailable()) {
                BeltBodyVboCache.onResourceReload();
            }
            // A reload releases the block-break dust budget, as its option promises.
            BlockBreakEffectLimiter.clear();
        });
    }
}
