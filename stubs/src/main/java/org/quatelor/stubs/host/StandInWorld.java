// Host example's world: a small stand-in level, and the events a running game sends.
package org.quatelor.stubs.host;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import org.joml.Matrix4f;

final class StandInWorld {
    private StandInWorld() {
    }

    static void run(Dist dist, IEventBus modBus, IEventBus gameBus) {
        boolean client = dist == Dist.CLIENT;
        Level level = client ? new ClientLevel() : new ServerLevel(null);
        if (client) {
            Minecraft.getInstance().level = (ClientLevel) level;
            Minecraft.getInstance().player = new LocalPlayer((ClientLevel) level);
        }
        System.out.println("-- " + level.getClass().getSimpleName());

        if (client) {
            post(modBus, "client setup", new FMLClientSetupEvent());
            RegisterClientReloadListenersEvent listeners = post(modBus, "reload listeners", new RegisterClientReloadListenersEvent());
            // Only ResourceManagerReloadListener instances run, each with a null resource manager;
            // other listeners are skipped, unlike a real reload, which prepares and applies every
            // registered listener.
            for (PreparableReloadListener listener : listeners.getListeners()) {
                if (listener instanceof ResourceManagerReloadListener reload) {
                    System.out.println("-- resource reload: " + listener.getClass().getName().replaceAll("\\$\\$.*", ""));
                    reload.onResourceManagerReload(null);
                }
            }
            post(modBus, "models baked", new ModelEvent.BakingCompleted());
        }
        post(gameBus, "level load", new LevelEvent.Load(level));
        post(gameBus, "chunk load", new ChunkEvent.Load(new LevelChunk(level, new ChunkPos(0, 0)), false));
        for (int tick = 0; tick < 3; tick++) {
            level.tickTime();
            post(gameBus, "level tick " + tick, new LevelTickEvent.Pre(() -> true, level));
            post(gameBus, null, new LevelTickEvent.Post(() -> true, level));
            if (client) {
                post(gameBus, "client tick " + tick, new ClientTickEvent.Pre());
                post(gameBus, null, new ClientTickEvent.Post());
                post(gameBus, "frame " + tick, new RenderFrameEvent.Pre());
                // Each frame posts just the AFTER_PARTICLES stage, with identity matrices and a
                // new pose stack and camera; a game frame posts every stage with its real
                // matrices.
                post(gameBus, null, new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                        new PoseStack(), new Matrix4f(), new Matrix4f(), new Camera()));
                post(gameBus, null, new RenderFrameEvent.Post());
            }
        }
        // Registry access is null; with both flags false, shouldUpdateStaticData gives true.
        post(gameBus, "tags updated", new TagsUpdatedEvent(null, false, false));
        post(gameBus, "chunk unload", new ChunkEvent.Unload(new LevelChunk(level, new ChunkPos(0, 0))));
        post(gameBus, "level unload", new LevelEvent.Unload(level));
        if (client) {
            post(gameBus, "logging out", new ClientPlayerNetworkEvent.LoggingOut());
        }
    }

    private static <T extends Event> T post(IEventBus bus, String label, T event) {
        if (label != null) {
            System.out.println("-- " + label);
        }
        return bus.post(event);
    }
}
