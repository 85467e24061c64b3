/*
 * Runs when model baking completes on the client and resets per-resource state across the mod's
 * render optimizations. Most of the hooks run unconditionally, but three are gated. The basin
 * fluid writer is cleared only when Sodium is loaded. The persistent kinetic VBO cache and the
 * belt body VBO each reset only when their own compatibility check passes.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.quatelor.stellarcreateoptimization.client.basin.BasinFluidVertexWriter;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCompatibility;
import org.quatelor.stellarcreateoptimization.client.belt.BeltRenderBounds;
import org.quatelor.stellarcreateoptimization.client.belt.FunnelFlapCompatibility;
import org.quatelor.stellarcreateoptimization.client.cogwheel.CogwheelRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.crack.BreakingTextureCache;
import org.quatelor.stellarcreateoptimization.client.logistics.LinkedOutlineBatchRenderer;
import org.quatelor.stellarcreateoptimization.client.millstone.MillstoneRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftRenderOptimization;

@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class WaterWheelVboModelEvents {
    private WaterWheelVboModelEvents() {
    }

    @SubscribeEvent
    public static void modelsBaked(ModelEvent.BakingCompleted event) {
        if (ModList.get().isLoaded("sodium")) {
            BasinFluidVertexWriter.clear();
        }
        BreakingTextureCache.clear();
        BeltRenderBounds.onResourceReload();
        LinkedOutlineBatchRenderer.onResourceReload();
        CogwheelRenderOptimization.onResourceReload();
        MillstoneRenderOptimization.onResourceReload();
        ShaftRenderOptimization.onResourceReload();
        // This is skipped unless Sodium and Iris are both loaded and Iris Flywheel is not, as
        // decided by isAvailable.
        if (WaterWheelVboCompatibility.isAvailable()) {
            PersistentKineticVboCache.onResourceReload();
        }
        if (BeltBodyVboCompatibility.isAvailable()) {
            BeltBodyVboCompatibility.onResourceReload();
        }
        FunnelFlapCompatibility.onResourceReload();
    }
}
