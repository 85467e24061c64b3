// Stand-in for Minecraft's ItemColors (net.minecraft.client.color.item): no item is tinted.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

public class ItemColors {
    public int getColor(ItemStack stack, int tintIndex) {
        return -1;
    }
}
