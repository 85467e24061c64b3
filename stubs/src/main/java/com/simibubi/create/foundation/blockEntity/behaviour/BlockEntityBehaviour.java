// Stand-in for Create's BlockEntityBehaviour (com.simibubi.create.foundation.blockEntity.behaviour): called members only.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class BlockEntityBehaviour {
    public SmartBlockEntity blockEntity;

    public BlockEntityBehaviour(SmartBlockEntity be) {
        this.blockEntity = be;
    }

    public abstract BehaviourType<?> getType();

    public void initialize() {
    }

    public void tick() {
    }

    public Level getWorld() {
        return blockEntity.getLevel();
    }

    public BlockPos getPos() {
        return blockEntity.getBlockPos();
    }

    public void unload() {
    }

    public void destroy() {
    }
}