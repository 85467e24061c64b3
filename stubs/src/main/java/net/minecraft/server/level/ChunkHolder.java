// Stand-in for Minecraft's ChunkHolder (net.minecraft.server.level): called members only; a holder of one chunk.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkHolder {
    public static final ChunkResult<LevelChunk> UNLOADED_LEVEL_CHUNK = ChunkResult.error("Unloaded level chunk");

    private final CompletableFuture<ChunkResult<LevelChunk>> fullChunkFuture;

    /**
     * The future is complete at once here; the game's completes only when the chunk loads.
     */
    public ChunkHolder(LevelChunk chunk) {
        this.fullChunkFuture = CompletableFuture.completedFuture(
                chunk == null ? UNLOADED_LEVEL_CHUNK : ChunkResult.of(chunk));
    }

    public CompletableFuture<ChunkResult<LevelChunk>> getFullChunkFuture() {
        return fullChunkFuture;
    }
}
