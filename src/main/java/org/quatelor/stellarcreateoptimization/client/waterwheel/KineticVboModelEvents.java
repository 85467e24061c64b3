/*
 * Listens on the client bus for the end of model baking and resets caches across several
 * renderers, so none of them keeps data built from the previous baked models. Each step is an
 * independent static call. Caches tied to optional mods are touched only when their own loaded-mod
 * check passes.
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
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticModelKeys;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticVboCache;
import org.quatelor.stellarcreateoptimization.client.crack.BreakingTextureCache;
import org.quatelor.stellarcreateoptimization.client.logistics.LinkedOutlineBatchRenderer;
import org.quatelor.stellarcreateoptimization.client.millstone.MillstoneRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftRenderOptimization;

@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class KineticVboModelEvents {
    private KineticVboModelEvents() {
    }

    @SubscribeEvent
    public static void modelsBaked(ModelEvent.BakingCompleted event) {
        // This runs after each model bake, so anything keyed on or holding baked geometry is
        // dropped here before it can be reused.
        CopycatKineticModelKeys.clear();
        // The basin fluid writer is cleared only when sodium is loaded.
        if (ModList.get().isLoaded("sodium")) {
            BasinFluidVertexWriter.clear();
        }
        BreakingTextureCache.clear();
        BeltRenderBounds.onResourceReload();
        LinkedOutlineBatchRenderer.onResourceReload();
        CogwheelRenderOptimization.onResourceReload();
        MillstoneRenderOptimization.onResourceReload();
        ShaftRenderOptimization.onResourceReload();
        // The copycat world cache and the persistent kinetic cache are reset only when sodium and
        // iris are loaded without irisflw.
        if (KineticVboCompatibility.isAvailable()) {
            CopycatKineticVboCache.clearWorld();
            PersistentKineticVboCache.onResourceReload();
        }
        // Belt body state has its own availability check, separate from the kinetic one.
        if (BeltBodyVboCompatibility.isAvailable()) {
            BeltBodyVboCompatibility.onResourceReload();
        }
        // The funnel flap reset runs every time, with no mod check.
        FunnelFlapCompatibility.onResourceReload();
    }
}
