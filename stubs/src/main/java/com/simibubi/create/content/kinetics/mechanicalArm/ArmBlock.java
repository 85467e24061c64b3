// Stand-in for Create's ArmBlock (com.simibubi.create.content.kinetics.mechanicalArm): called members only.
package com.simibubi.create.content.kinetics.mechanicalArm;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class ArmBlock extends Block {
    public static final BooleanProperty CEILING = BooleanProperty.create("ceiling");
}
