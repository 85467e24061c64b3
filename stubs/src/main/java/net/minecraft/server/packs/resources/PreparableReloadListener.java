// Stand-in for Minecraft's PreparableReloadListener (net.minecraft.server.packs.resources): a resource reload listener.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
