// Stand-in for Create's ChuteBlockEntity (com.simibubi.create.content.logistics.chute): called members only; item and position held for real.
package com.simibubi.create.content.logistics.chute;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ChuteBlockEntity extends SmartBlockEntity {
    ItemStack item = ItemStack.EMPTY;
    LerpedFloat itemPosition = LerpedFloat.linear();
    float bottomPullDistance;

    public ChuteBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        item = stack;
    }

    // Create spawns the item-transition particle here (Level.addParticle) on the client.
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    @Override
    public void tick() {
        super.tick();
        tickAirStreams(itemPosition.getValue());
    }

    public void tickAirStreams(float itemSpeed) {
    }

    // The chute below this one that items fall into; none outside the game.
    protected ChuteBlockEntity getTargetChute(BlockState state) {
        return null;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    public void blockBelowChanged() {
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }
}
