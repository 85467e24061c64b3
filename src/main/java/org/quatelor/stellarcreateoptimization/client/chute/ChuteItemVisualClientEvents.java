/*
 * Hooks the chute item visual into client startup and model reloads: it registers a Flywheel
 * visualizer for chutes once and resets the cached models after each model bake.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.simibubi.create.AllBlockEntityTypes;

import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class ChuteItemVisualClientEvents {
    private ChuteItemVisualClientEvents() {
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Registration runs inside enqueueWork. neverSkipVanillaRender keeps the block entity
        // renderer running next to the visual.
        event.enqueueWork(() -> SimpleBlockEntityVisualizer.builder(AllBlockEntityTypes.CHUTE.get())
                .factory((context, blockEntity, partialTick) -> new ChuteItemVisual(context, blockEntity, partialTick))
                .neverSkipVanillaRender()
                .apply());
    }

    @SubscribeEvent
    public static void modelsBaked(ModelEvent.BakingCompleted event) {
        ChuteItemModelCache.onModelsReloaded();
        // The instance cache is cleared only when both sodium and iris are loaded.
        if (ModList.get().isLoaded("sodium") && ModList.get().isLoaded("iris")) {
            ChuteItemInstanceCache.clearWorld();
        }
    }
}
