// Stand-in for Registrate's BlockEntityEntry (com.tterrag.registrate.util.entry): a registered block entity type.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityEntry<T extends BlockEntity> implements Supplier<BlockEntityType<T>> {
    private final BlockEntityType<T> type = new BlockEntityType<>();

    @Override
    public BlockEntityType<T> get() {
        return type;
    }
}
