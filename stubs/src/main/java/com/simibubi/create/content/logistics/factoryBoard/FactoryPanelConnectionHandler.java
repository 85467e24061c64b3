// Stand-in for Create's FactoryPanelConnectionHandler (com.simibubi.create.content.logistics.factoryBoard): the panel bounds, one slot quarter of the block.
package com.simibubi.create.content.logistics.factoryBoard;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class FactoryPanelConnectionHandler {
    // Create orients the box by the panel's facing; this stand-in keeps an upward-facing panel.
    public static AABB getBB(BlockState blockState, FactoryPanelPosition position) {
        double x = position.pos().getX() + (position.slot().ordinal() % 2) * 0.5D;
        double z = position.pos().getZ() + (position.slot().ordinal() / 2) * 0.5D;
        double y = position.pos().getY();
        return new AABB(x, y, z, x + 0.5D, y + 0.0625D, z + 0.5D);
    }
}
