/*
 * Tests SawRenderInventoryList. Lists built by create report isProvenEmpty as true only while
 * every slot holds the canonical ItemStack.EMPTY instance. Any list that create did not build
 * never counts as proven empty.
 */
package org.quatelor.stellarcreateoptimization.client.saw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class SawRenderInventoryListTest {
    @Test
    void aTrackedListIsProvenEmptyOnlyWhileEverySlotHoldsTheEmptyStack() {
        NonNullList<ItemStack> slots = SawRenderInventoryList.create(9);
        assertEquals(9, slots.size());
        assertTrue(SawRenderInventoryList.isProvenEmpty(slots));

        ItemStack log = new ItemStack(new Item(), 1);
        slots.set(0, log);
        // set stores the given instance itself, not a copy.
        assertSame(log, slots.get(0));
        assertFalse(SawRenderInventoryList.isProvenEmpty(slots));
        // Swapping one occupied stack for another keeps the count.
        slots.set(0, new ItemStack(new Item(), 2));
        slots.set(3, log);
        // Tracing the slots: slots 0 and 3 were occupied, clearing slot 0 leaves slot 3 occupied,
        // so the list is still not empty.
        slots.set(0, ItemStack.EMPTY);
        assertFalse(SawRenderInventoryList.isProvenEmpty(slots));
        slots.set(3, ItemStack.EMPTY);
        assertTrue(SawRenderInventoryList.isProvenEmpty(slots));

        // An empty stack that is not the canonical instance is not proof, nor is a plain list.
        slots.set(5, new ItemStack(null, 0));
        assertFalse(SawRenderInventoryList.isProvenEmpty(slots));
        // A plain list of EMPTY stacks still returns false because create did not build it.
        assertFalse(SawRenderInventoryList.isProvenEmpty(NonNullList.withSize(9, ItemStack.EMPTY)));
    }
}
