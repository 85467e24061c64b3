// Stand-in for Create's SteamEngineBlockEntity (com.simibubi.create.content.kinetics.steamEngine): the members the steam engine mixin names.
package com.simibubi.create.content.kinetics.steamEngine;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SteamEngineBlockEntity extends SmartBlockEntity {
    public WeakReference<PoweredShaftBlockEntity> target = new WeakReference<>(null);
    public WeakReference<FluidTankBlockEntity> source = new WeakReference<>(null);

    public SteamEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Returns target as it is, while Create finds the shaft in the world again once it is lost.
     */
    public PoweredShaftBlockEntity getShaft() {
        return target.get();
    }

    public FluidTankBlockEntity getTank() {
        return source.get();
    }

    /**
     * Runs only the base tick, where Create powers the shaft.
     */
    @Override
    public void tick() {
        super.tick();
    }

    private void spawnParticles() {
    }

    @Override
    public void remove() {
        super.remove();
    }
}
