// Stand-in for Minecraft's BlockStateProperties (net.minecraft.world.level.block.state.properties): called members only.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    /**
     * Unlike the game's, these set no allowed values, so any direction or axis goes.
     */
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing");

    public static final DirectionProperty FACING_HOPPER = DirectionProperty.create("facing");

    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);

    public static final EnumProperty<Direction.Axis> HORIZONTAL_AXIS = EnumProperty.create("axis", Direction.Axis.class);

    public static final DirectionProperty FACING = DirectionProperty.create("facing");

    private BlockStateProperties() {
    }
}
