// Stand-in for Minecraft's ServerChunkCache (net.minecraft.server.level): called members only.
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        this.chunkMap = new ChunkMap(level);
    }
}
