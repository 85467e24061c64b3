// Stand-in for Create's KineticBlockEntity (com.simibubi.create.content.kinetics.base): called members only; speed held for real.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity {
    protected float speed;
    protected KineticEffectHandler effects = new KineticEffectHandler();
    public int preventSpeedUpdate;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void onSpeedChanged(float previousSpeed) {
    }

    @Override
    public void tick() {
        super.tick();
    }

    // Plays the kinetic sounds; nothing to play outside the game.
    public void tickAudio() {
    }
}
