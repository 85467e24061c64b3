// Stand-in for Minecraft's HolderLookup (net.minecraft.core): called members only.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}