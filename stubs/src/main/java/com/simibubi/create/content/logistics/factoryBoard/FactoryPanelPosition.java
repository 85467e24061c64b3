// Stand-in for Create's FactoryPanelPosition (com.simibubi.create.content.logistics.factoryBoard): a block position and a slot.
package com.simibubi.create.content.logistics.factoryBoard;

import net.minecraft.core.BlockPos;

public record FactoryPanelPosition(BlockPos pos, FactoryPanelBlock.PanelSlot slot) {
}
