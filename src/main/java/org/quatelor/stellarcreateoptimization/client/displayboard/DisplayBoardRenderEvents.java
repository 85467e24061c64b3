package org.quatelor.stellarcreateoptimization.client.displayboard;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class DisplayBoardRenderEvents {

    private DisplayBoardRenderEvents() {}

    /**
     * After models rebake, cached render types and cog cache state are dropped so nothing built
     * from the previous models is reused.
     */
    @SubscribeEvent
    public static void modelsBaked(final ModelEvent.BakingCompleted event) {
        DisplayBoardTextRenderer.onResourceReload();
        DisplayBoardRenderState.onResourceReload();
        DisplayBoardCogVboBridge.onResourceReload();
    }
}
