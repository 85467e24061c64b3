// Stand-in for Create's CachedRenderBBBlockEntity (com.simibubi.create.foundation.blockEntity): called members only.
package com.simibubi.create.foundation.blockEntity;

import net.minecraft.world.phys.AABB;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class CachedRenderBBBlockEntity extends SyncedBlockEntity {
    public CachedRenderBBBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // Create drops its cached render bounds here; the stand-in caches none.
    protected void invalidateRenderBoundingBox() {
    }

    // Create caches the box from createRenderBoundingBox; the stand-in computes it on each call.
    public AABB getRenderBoundingBox() {
        return createRenderBoundingBox();
    }

    protected AABB createRenderBoundingBox() {
        return new AABB(worldPosition);
    }
}
