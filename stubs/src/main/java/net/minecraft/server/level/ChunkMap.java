// Stand-in for Minecraft's ChunkMap (net.minecraft.server.level): declares the members the mod's accessor names; holds no chunks.
package net.minecraft.server.level;

import java.util.List;

public class ChunkMap {
    final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    // Invoked by ChunkMapFluidGunAccessor (@Invoker("getChunks")).
    protected Iterable<ChunkHolder> getChunks() {
        return List.of();
    }
}
