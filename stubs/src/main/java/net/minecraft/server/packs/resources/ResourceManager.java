// Stand-in for Minecraft's ResourceManager (net.minecraft.server.packs.resources): holds no resources.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
