// Stand-in for Create's PackageItem (com.simibubi.create.content.logistics.box): called members only.
package com.simibubi.create.content.logistics.box;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PackageItem extends Item {
    public static boolean isPackage(ItemStack stack) {
        return stack.getItem() instanceof PackageItem;
    }
}
