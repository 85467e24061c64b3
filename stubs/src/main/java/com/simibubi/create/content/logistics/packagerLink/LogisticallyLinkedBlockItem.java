// Stand-in for Create's LogisticallyLinkedBlockItem (com.simibubi.create.content.logistics.packagerLink): called members only.
package com.simibubi.create.content.logistics.packagerLink;

import net.minecraft.world.item.ItemStack;

public class LogisticallyLinkedBlockItem extends net.minecraft.world.item.Item {
    public static boolean isTuned(ItemStack stack) {
        return false;
    }
}
