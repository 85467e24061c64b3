// Stand-in for Registrate's ItemEntry (com.tterrag.registrate.util.entry): called members only.
package com.tterrag.registrate.util.entry;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemEntry<T extends Item> {
    public boolean isIn(ItemStack stack) {
        return false;
    }
}
