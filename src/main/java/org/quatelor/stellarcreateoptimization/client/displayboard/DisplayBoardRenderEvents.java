/*
 * Clears cached display-board text, render-type and cog data whenever client model baking
 * completes, so nothing built from the previous models survives a resource reload. The same event
 * also clears the blaze burner and frogport VBO caches, but only when kinetic VBO compatibility
 * reports itself available.
 */
package org.quatelor.stellarcreateoptimization.client.displayboard;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerVboCache;
import org.quatelor.stellarcreateoptimization.client.frogport.FrogportVboCache;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticVboCompatibility;

@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class DisplayBoardRenderEvents {

    private DisplayBoardRenderEvents() {}

    @SubscribeEvent
    public static void modelsBaked(final ModelEvent.BakingCompleted event) {
        DisplayBoardTextRenderer.onResourceReload();
        DisplayBoardRenderState.onResourceReload();
        // Goes through the bridge, which does nothing when the cog cache class could not be
        // resolved or has already failed.
        DisplayBoardCogVboBridge.onResourceReload();
        // The blaze burner and frogport VBOs are dropped on the same reload, behind the check
        // that gates their frame and world hooks.
        if (KineticVboCompatibility.isAvailable()) {
            BlazeBurnerVboCache.onResourceReload();
            FrogportVboCache.onResourceReload();
        }
    }
}
