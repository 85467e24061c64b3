// Stand-in for Minecraft's MinecraftServer (net.minecraft.server): its thread is the one that made it.
package net.minecraft.server;

import net.minecraft.util.thread.BlockableEventLoop;

public class MinecraftServer extends BlockableEventLoop<Runnable> {
    public Iterable<net.minecraft.server.level.ServerLevel> getAllLevels() {
        return java.util.List.of();
    }
}
