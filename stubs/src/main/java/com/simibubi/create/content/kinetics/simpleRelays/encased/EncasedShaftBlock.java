// Stand-in for Create's EncasedShaftBlock (com.simibubi.create.content.kinetics.simpleRelays.encased): called members only.
package com.simibubi.create.content.kinetics.simpleRelays.encased;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;

import net.minecraft.world.level.block.EntityBlock;

public class EncasedShaftBlock extends RotatedPillarKineticBlock implements EntityBlock {
}