// Stand-in for Minecraft's BuiltInRegistries (net.minecraft.core.registries): called registries only, empty until filled.
package net.minecraft.core.registries;

import net.minecraft.world.item.Item;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /**
     * An unregistered id gives null here, unlike the game's block registry, which answers its
     * default entry, air.
     */
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedMappedRegistry<>();

    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE =
            new MappedRegistry<>();

    private BuiltInRegistries() {
    }

    public static final DefaultedRegistry<Item> ITEM = new DefaultedMappedRegistry<>();
}
