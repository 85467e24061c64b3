// Stand-in for Minecraft's Item (net.minecraft.world.item): identity is the item type.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    @Override
    public Item asItem() {
        return this;
    }
}