// Stand-in for Minecraft's ItemStackLinkedSet (net.minecraft.world.item): the item-and-components hash strategy (no components here, so by item).
package net.minecraft.world.item;

import it.unimi.dsi.fastutil.Hash;

public class ItemStackLinkedSet {
    public static final Hash.Strategy<? super ItemStack> TYPE_AND_TAG = new Hash.Strategy<ItemStack>() {
        @Override
        public int hashCode(ItemStack stack) {
            return stack == null ? 0 : System.identityHashCode(stack.getItem());
        }

        @Override
        public boolean equals(ItemStack first, ItemStack second) {
            return first == second || first != null && second != null && first.isEmpty() == second.isEmpty()
                    && first.getItem() == second.getItem();
        }
    };
}