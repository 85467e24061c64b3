// Stand-in for Iris' WorldRenderingSettings (net.irisshaders.iris.shaderpack.materialmap): called members only; no shader pack id maps.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    public Object2IntMap<BlockState> getBlockStateIds() {
        return null;
    }

    public Object2IntFunction<NamespacedId> getItemIds() {
        return null;
    }
}
