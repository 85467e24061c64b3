// Stand-in for Create's BlazeBurnerBlockEntity (com.simibubi.create.content.processing.burner): the members the blaze mixins name; no behaviour.
package com.simibubi.create.content.processing.burner;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlazeBurnerBlockEntity extends SmartBlockEntity {
    public LerpedFloat headAnimation = LerpedFloat.linear();
    protected LerpedFloat headAngle = LerpedFloat.linear();
    public boolean goggles;
    public boolean hat;
    public boolean stockKeeper;

    public BlazeBurnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Fixed NONE; Create reads heat from the block state.
     */
    public BlazeBurnerBlock.HeatLevel getHeatLevelFromBlock() {
        return BlazeBurnerBlock.HeatLevel.NONE;
    }

    /**
     * Fixed false; Create checks the block above.
     */
    public boolean isValidBlockAbove() {
        return false;
    }

    void tickAnimation() {
    }

    protected void spawnParticles(BlazeBurnerBlock.HeatLevel heatLevel, double burstMult) {
    }
}
