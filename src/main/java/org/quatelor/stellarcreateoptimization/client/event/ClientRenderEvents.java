/*
 * Client-only NeoForge handlers that advance the mod's render caches each tick and frame and empty
 * them when the player leaves a world. A client tick starts the blaze burner and belt tick state,
 * the start of a frame resets budgets and per-frame caches, and the end of a frame closes the
 * persistent kinetic cache's frame and the colorwheel diagnostics. Caches tied to a compatibility
 * check are touched only when that check passes, at frame start and at teardown alike. Unloading a
 * client level and logging out share clearWorldCaches.
 */
package org.quatelor.stellarcreateoptimization.client.event;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.quatelor.stellarcreateoptimization.client.basin.BasinFluidVertexWriter;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCompatibility;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBulkVertexWriter;
import org.quatelor.stellarcreateoptimization.client.belt.BeltClientTickCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.client.belt.BeltRenderLightCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltShadowInstanceCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteShiftCache;
import org.quatelor.stellarcreateoptimization.client.belt.FunnelFlapCompatibility;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerClientState;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerExtendedVertexCache;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerVboCache;
import org.quatelor.stellarcreateoptimization.client.chainconveyor.ChainConveyorRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteItemInstanceCache;
import org.quatelor.stellarcreateoptimization.client.colorwheel.ColorwheelDiagnostics;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticModelKeys;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticVboCache;
import org.quatelor.stellarcreateoptimization.client.crack.BreakingTextureCache;
import org.quatelor.stellarcreateoptimization.client.displayboard.DisplayBoardCogVboBridge;
import org.quatelor.stellarcreateoptimization.client.displayboard.DisplayBoardRenderState;
import org.quatelor.stellarcreateoptimization.client.factorypanel.FactoryPanelClientIndex;
import org.quatelor.stellarcreateoptimization.client.frogport.FrogportAffineExtendedVertexCache;
import org.quatelor.stellarcreateoptimization.client.frogport.FrogportVboCache;
import org.quatelor.stellarcreateoptimization.client.logistics.LinkedOutlineBatchRenderer;
import org.quatelor.stellarcreateoptimization.client.millstone.MillstoneRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.particle.BlockBreakEffectLimiter;
import org.quatelor.stellarcreateoptimization.client.particle.BlockBreakSoundLimiter;
import org.quatelor.stellarcreateoptimization.client.render.RenderResourceBudget;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticVboCompatibility;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

/**
 * Registered for the client distribution only, so none of these handlers run on a dedicated
 * server.
 */
@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class ClientRenderEvents {
    private ClientRenderEvents() {
    }

    @SubscribeEvent
    public static void beginClientTick(ClientTickEvent.Pre event) {
        BlazeBurnerClientState.beginClientTick();
        // Minecraft.getInstance().level is null while no world is loaded, and it is passed on
        // unchanged.
        BeltClientTickCache.beginTick(Minecraft.getInstance().level);
    }

    @SubscribeEvent
    public static void beginRenderFrame(RenderFrameEvent.Pre event) {
        RenderResourceBudget.beginFrame();
        CopycatKineticModelKeys.beginFrame();
        BeltSpriteShiftCache.beginFrame();
        // The belt body VBO caches are reset only when BeltBodyVboCompatibility reports them
        // available, the same guard clearWorldCaches uses.
        if (BeltBodyVboCompatibility.isAvailable()) {
            BeltBodyVboCache.beginFrame();
            BeltShadowInstanceCache.beginFrame();
            FunnelFlapCompatibility.beginFrame();
        }
        BeltGeometryRenderBatch.beginFrame();
        BeltRenderLightCache.beginFrame();
        ChainConveyorRenderOptimization.beginFrame();
        MillstoneRenderOptimization.beginFrame();
        BlazeBurnerClientState.beginFrame();
        DisplayBoardRenderState.beginFrame();
        DisplayBoardCogVboBridge.beginFrame();
        // Kinetic VBO caches share one guard, matching the guard in endRenderFrame and
        // clearWorldCaches.
        if (KineticVboCompatibility.isAvailable()) {
            ChuteItemInstanceCache.beginFrame();
            BlazeBurnerVboCache.beginFrame();
            FrogportVboCache.beginFrame();
            CopycatKineticVboCache.beginFrame();
            PersistentKineticVboCache.beginFrame();
        }
    }

    @SubscribeEvent
    public static void endRenderFrame(RenderFrameEvent.Post event) {
        // Only the persistent kinetic cache has an end-of-frame step, under the same check as its
        // beginFrame.
        if (KineticVboCompatibility.isAvailable()) {
            PersistentKineticVboCache.endFrame();
        }
        ColorwheelDiagnostics.endRenderFrame();
    }

    @SubscribeEvent
    public static void renderLevel(RenderLevelStageEvent event) {
        // Called for every render stage, and the event is passed on unfiltered.
        LinkedOutlineBatchRenderer.render(event);
    }

    @SubscribeEvent
    public static void unloadLevel(LevelEvent.Unload event) {
        // Level unload also fires for server-side levels, such as those of an integrated server,
        // so only client levels trigger the teardown.
        if (!event.getLevel().isClientSide()) return;
        clearWorldCaches();
    }

    @SubscribeEvent
    public static void logOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Disconnecting runs the same teardown as unloading a client level.
        clearWorldCaches();
    }

    private static void clearWorldCaches() {
        CopycatKineticModelKeys.clear();
        // The basin fluid writer is cleared only when Sodium is loaded, checked through ModList.
        if (ModList.get().isLoaded("sodium")) {
            BasinFluidVertexWriter.clear();
        }
        BreakingTextureCache.clear();
        BlockBreakSoundLimiter.clear();
        BlockBreakEffectLimiter.clear();
        BlazeBurnerClientState.clear();
        BeltClientTickCache.clear();
        FactoryPanelClientIndex.clear();
        LinkedOutlineBatchRenderer.clear();
        ChainConveyorRenderOptimization.clear();
        BeltRenderLightCache.clear();
        MillstoneRenderOptimization.clearWorld();
        DisplayBoardRenderState.clearWorld();
        DisplayBoardCogVboBridge.clearWorld();
        if (KineticVboCompatibility.isAvailable()) {
            ChuteItemInstanceCache.clearWorld();
            // These two extended vertex caches run their resource-reload reset here as well, so
            // leaving a world drops them just as a reload would.
            BlazeBurnerExtendedVertexCache.onResourceReload();
            BlazeBurnerVboCache.clearWorld();
            FrogportAffineExtendedVertexCache.onResourceReload();
            FrogportVboCache.clearWorld();
            CopycatKineticVboCache.clearWorld();
            PersistentKineticVboCache.clearWorld();
        }
        if (BeltBodyVboCompatibility.isAvailable()) {
            BeltBodyVboCache.clearWorld();
            // The belt bulk vertex writer likewise reuses its resource-reload reset on world
            // teardown.
            BeltBulkVertexWriter.onResourceReload();
            BeltShadowInstanceCache.clearWorld();
            FunnelFlapCompatibility.clearWorld();
        }
    }
}
