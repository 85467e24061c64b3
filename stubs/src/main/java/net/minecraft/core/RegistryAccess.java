// Stand-in for Minecraft's RegistryAccess (net.minecraft.core): called members only.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}