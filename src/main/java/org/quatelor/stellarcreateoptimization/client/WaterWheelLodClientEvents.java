/*
 * Client-only listener. After model baking completes, it calls
 * WaterWheelProxyRenderer.onModelsReloaded, so that renderer can respond to the newly baked model
 * set.
 */
package org.quatelor.stellarcreateoptimization.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.quatelor.stellarcreateoptimization.client.waterwheel.WaterWheelProxyRenderer;

@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class WaterWheelLodClientEvents {
    private WaterWheelLodClientEvents() {
    }

    @SubscribeEvent
    public static void modelsBaked(ModelEvent.BakingCompleted event) {
        WaterWheelProxyRenderer.onModelsReloaded();
    }
}
