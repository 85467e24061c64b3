// Stand-in for Minecraft's ResourceManagerReloadListener (net.minecraft.server.packs.resources): a listener told once the resources are reloaded.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
