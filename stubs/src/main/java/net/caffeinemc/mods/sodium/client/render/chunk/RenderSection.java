// Stand-in for Sodium's RenderSection (net.caffeinemc.mods.sodium.client.render.chunk): called members only.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.minecraft.world.level.block.entity.BlockEntity;

public class RenderSection {
    public BlockEntity[] getCulledBlockEntities() {
        return null;
    }
}
