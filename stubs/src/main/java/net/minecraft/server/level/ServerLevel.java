// Stand-in for Minecraft's ServerLevel (net.minecraft.server.level): a server-side stand-in level.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    private ServerChunkCache chunkSource;

    /**
     * The chunk map under this source lists no chunks, unlike the game's.
     */
    public ServerChunkCache getChunkSource() {
        if (chunkSource == null) {
            chunkSource = new ServerChunkCache(this);
        }
        return chunkSource;
    }
}
