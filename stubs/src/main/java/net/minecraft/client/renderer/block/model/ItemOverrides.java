// Stand-in for Minecraft's ItemOverrides (net.minecraft.client.renderer.block.model): the empty instance.
package net.minecraft.client.renderer.block.model;

import java.util.List;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();

    public List<BakedOverride> getOverrides() {
        return List.of();
    }

    public static class BakedOverride {
    }
}
