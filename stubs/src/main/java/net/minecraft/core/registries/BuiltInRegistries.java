// Stand-in for Minecraft's BuiltInRegistries (net.minecraft.core.registries): called registries only, empty until filled.
package net.minecraft.core.registries;

import net.minecraft.world.item.Item;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new MappedRegistry<>();

    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE =
            new MappedRegistry<>();

    private BuiltInRegistries() {
    }

    public static final Registry<Item> ITEM = new MappedRegistry<>();
}
