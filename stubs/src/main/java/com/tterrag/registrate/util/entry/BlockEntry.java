// Stand-in for Registrate's BlockEntry (com.tterrag.registrate.util.entry): a registered block and state checks against it.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Caches the first non-null supplied block; Registrate's resolves it from the registry.
 */
public class BlockEntry<T extends Block> implements Supplier<T> {
    private final Supplier<T> block;
    private T value;

    public BlockEntry(Supplier<T> block) {
        this.block = block;
    }

    @Override
    public T get() {
        if (value == null) value = block.get();
        return value;
    }

    public boolean has(BlockState state) {
        return state.is(get());
    }

    public BlockState getDefaultState() {
        return get().defaultBlockState();
    }
}
