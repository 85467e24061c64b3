// Stand-in for Create's EncasedFanBlockEntity (com.simibubi.create.content.kinetics.fan): facing and speed held for real; the air current spans getMaxDistance blocks.
package com.simibubi.create.content.kinetics.fan;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Rebuilds the air current on the tick after creation, a speed change or blockInFrontChanged;
 * unlike Create, it never ticks the current or rebuilds on a timer, and its reach is |speed|/2
 * rather than scaled from config.
 */
public class EncasedFanBlockEntity extends KineticBlockEntity implements IAirCurrentSource {
    public AirCurrent airCurrent;
    protected int airCurrentUpdateCooldown;
    protected boolean updateAirFlow;

    public EncasedFanBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        airCurrent = new AirCurrent(this);
        updateAirFlow = true;
    }

    @Override
    public AirCurrent getAirCurrent() {
        return airCurrent;
    }

    // The fan blows out of its facing side (BlockStateProperties.FACING).
    @Override
    public Direction getAirflowOriginSide() {
        return getBlockState().getValue(BlockStateProperties.FACING);
    }

    @Override
    public Direction getAirFlowDirection() {
        float speed = getSpeed();
        if (speed == 0) return null;
        Direction facing = getAirflowOriginSide();
        return speed > 0 ? facing : facing.getOpposite();
    }

    @Override
    public float getMaxDistance() {
        return Math.abs(getSpeed()) / 2;
    }

    @Override
    public void onSpeedChanged(float prevSpeed) {
        super.onSpeedChanged(prevSpeed);
        updateAirFlow = true;
    }

    public void blockInFrontChanged() {
        updateAirFlow = true;
    }

    @Override
    public void remove() {
        super.remove();
    }

    @Override
    public void tick() {
        super.tick();
        if (!updateAirFlow) return;
        updateAirFlow = false;
        airCurrent.rebuild();
        sendData();
    }
}
