// Stand-in for Create's CopycatBlock (com.simibubi.create.content.decoration.copycat): called members only.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;

public abstract class CopycatBlock extends Block implements EntityBlock {
}