// Stand-in for Minecraft's ItemOverrides (net.minecraft.client.renderer.block.model): the empty instance.
package net.minecraft.client.renderer.block.model;

import com.google.common.collect.ImmutableList;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();

    // NeoForge's addition.
    public ImmutableList<BakedOverride> getOverrides() {
        return ImmutableList.of();
    }

    public static class BakedOverride {
    }
}
