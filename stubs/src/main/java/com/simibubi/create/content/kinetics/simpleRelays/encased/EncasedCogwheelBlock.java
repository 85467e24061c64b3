// Stand-in for Create's EncasedCogwheelBlock (com.simibubi.create.content.kinetics.simpleRelays.encased): called members only.
package com.simibubi.create.content.kinetics.simpleRelays.encased;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;

import net.minecraft.world.level.block.EntityBlock;

/**
 * Always reports a small cog, even when large.
 */
public class EncasedCogwheelBlock extends RotatedPillarKineticBlock implements ICogWheel, EntityBlock {
}
