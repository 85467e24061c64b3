// Stand-in for Minecraft's ChunkAccess (net.minecraft.world.level.chunk): a chunk's position and level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    // NeoForge's IChunkAccessExtension: the level holding the chunk, if any.
    public LevelAccessor getWorldForge() {
        return null;
    }
}