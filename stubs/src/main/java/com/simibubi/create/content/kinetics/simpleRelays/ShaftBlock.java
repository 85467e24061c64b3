// Stand-in for Create's ShaftBlock (com.simibubi.create.content.kinetics.simpleRelays): called members only.
package com.simibubi.create.content.kinetics.simpleRelays;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;

import net.minecraft.world.level.block.EntityBlock;

public class ShaftBlock extends RotatedPillarKineticBlock implements EntityBlock {
}