/*
 * Supplies a fixed-size NonNullList of item stacks that counts how many slots hold anything other
 * than the ItemStack.EMPTY instance. Emptiness can then be answered from that counter without
 * scanning the slots.
 */
package org.quatelor.stellarcreateoptimization.client.saw;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.RandomAccess;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class SawRenderInventoryList {
    private SawRenderInventoryList() {
    }

    public static NonNullList<ItemStack> create(int size) {
        return new TrackedList(size);
    }

    public static boolean isProvenEmpty(NonNullList<ItemStack> list) {
        // Lists not made by create always report false, since nothing tracks them.
        return list instanceof TrackedList tracked && tracked.slots.nonCanonicalCount == 0;
    }

    private static final class TrackedList extends NonNullList<ItemStack> {
        private final Slots slots;

        private TrackedList(int size) {
            this(new Slots(size));
        }

        private TrackedList(Slots slots) {
            super(slots, ItemStack.EMPTY);
            this.slots = slots;
        }
    }

    private static final class Slots extends AbstractList<ItemStack> implements RandomAccess {
        private final Object[] values;
        /**
         * Slots are compared by identity, so a non-EMPTY stack that is itself empty still counts.
         * E.g. setting slot 0 to a stack gives 1, replacing it with another stack keeps 1, and
         * setting it back to EMPTY returns to 0.
         */
        private int nonCanonicalCount;

        private Slots(int size) {
            values = new Object[size];
            // Filling every slot with EMPTY makes a new list start with a count of zero.
            Arrays.fill(values, ItemStack.EMPTY);
        }

        @Override
        public ItemStack get(int index) {
            return (ItemStack) values[index];
        }

        @Override
        public ItemStack set(int index, ItemStack value) {
            ItemStack previous = (ItemStack) values[index];
            values[index] = value;
            if (previous == ItemStack.EMPTY && value != ItemStack.EMPTY) {
                nonCanonicalCount++;
            } else if (previous != ItemStack.EMPTY && value == ItemStack.EMPTY) {
                nonCanonicalCount--;
            }
            return previous;
        }

        @Override
        public int size() {
            return values.length;
        }
    }
}
