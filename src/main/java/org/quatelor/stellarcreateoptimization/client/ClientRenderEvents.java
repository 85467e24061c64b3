/*
 * Client-only game-bus subscriber that drives the lifecycle of the optimization caches. Per-tick
 * and per-frame state is reset at the start of each client tick and render frame, and the water
 * wheel VBO cache also gets an end-of-frame call. Each level-stage event is forwarded to the
 * linked outline renderer. When a client level unloads or the player logs out, every world-bound
 * cache is cleared. Caches gated by a compatibility check are touched only when that check reports
 * them available.
 */
package org.quatelor.stellarcreateoptimization.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCompatibility;
import org.quatelor.stellarcreateoptimization.client.belt.BeltClientTickCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.client.belt.BeltRenderLightCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteShiftCache;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerVboCache;
import org.quatelor.stellarcreateoptimization.client.displayboard.DisplayBoardCogVboBridge;
import org.quatelor.stellarcreateoptimization.client.displayboard.DisplayBoardRenderState;
import org.quatelor.stellarcreateoptimization.client.millstone.MillstoneRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.waterwheel.WaterWheelVboCache;
import org.quatelor.stellarcreateoptimization.client.waterwheel.WaterWheelVboCompatibility;

@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class ClientRenderEvents {
    private ClientRenderEvents() {
    }

    @SubscribeEvent
    public static void beginClientTick(ClientTickEvent.Pre event) {
        // Runs on the Pre event so both tick caches are reset before anything in the tick reads
        // them; the belt cache is given the current client level, which may be null.
        BlazeBurnerClientState.beginClientTick();
        BeltClientTickCache.beginTick(Minecraft.getInstance().level);
    }

    @SubscribeEvent
    public static void beginRenderFrame(RenderFrameEvent.Pre event) {
        BeltSpriteShiftCache.beginFrame();
        if (BeltBodyVboCompatibility.isAvailable()) {
            BeltBodyVboCache.beginFrame();
        }
        BeltGeometryRenderBatch.beginFrame();
        BeltRenderLightCache.beginFrame();
        ChainConveyorRenderOptimization.beginFrame();
        MillstoneRenderOptimization.beginFrame();
        BlazeBurnerClientState.beginFrame();
        DisplayBoardRenderState.beginFrame();
        DisplayBoardCogVboBridge.beginFrame();
        if (WaterWheelVboCompatibility.isAvailable()) {
            BlazeBurnerVboCache.beginFrame();
            WaterWheelVboCache.beginFrame();
        }
    }

    @SubscribeEvent
    public static void endRenderFrame(RenderFrameEvent.Post event) {
        if (WaterWheelVboCompatibility.isAvailable()) {
            WaterWheelVboCache.endFrame();
        }
    }

    @SubscribeEvent
    public static void renderLevel(RenderLevelStageEvent event) {
        LinkedOutlineBatchRenderer.render(event);
    }

    @SubscribeEvent
    public static void unloadLevel(LevelEvent.Unload event) {
        if (!event.getLevel().isClientSide()) {
            return;
        }
        BlazeBurnerClientState.clear();
        BeltClientTickCache.clear();
        FactoryPanelClientIndex.clear();
        LinkedOutlineBatchRenderer.clear();
        ChainConveyorRenderOptimization.clear();
        BeltRenderLightCache.clear();
        MillstoneRenderOptimization.clearWorld();
        DisplayBoardRenderState.clearWorld();
        DisplayBoardCogVboBridge.clearWorld();
        if (WaterWheelVboCompatibility.isAvailable()) {
            BlazeBurnerVboCache.clearWorld();
            WaterWheelVboCache.clearWorld();
        }
        if (BeltBodyVboCompatibility.isAvailable()) {
            BeltBodyVboCache.clearWorld();
        }
    }

    @SubscribeEvent
    public static void logOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BlazeBurnerClientState.clear();
        BeltClientTickCache.clear();
        FactoryPanelClientIndex.clear();
        LinkedOutlineBatchRenderer.clear();
        ChainConveyorRenderOptimization.clear();
        BeltRenderLightCache.clear();
        MillstoneRenderOptimization.clearWorld();
        DisplayBoardRenderState.clearWorld();
        DisplayBoardCogVboBridge.clearWorld();
        if (WaterWheelVboCompatibility.isAvailable()) {
            BlazeBurnerVboCache.clearWorld();
            WaterWheelVboCache.clearWorld();
        }
        if (BeltBodyVboCompatibility.isAvailable()) {
            BeltBodyVboCache.clearWorld();
        }
    }
}
