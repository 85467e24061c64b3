// Stand-in for Create's KineticBlock (com.simibubi.create.content.kinetics.base): called members only.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.level.block.Block;

public abstract class KineticBlock extends Block implements IRotate {
}