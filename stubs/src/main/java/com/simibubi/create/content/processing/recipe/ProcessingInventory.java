// Stand-in for Create's ProcessingInventory (com.simibubi.create.content.processing.recipe): called members only; slots held for real.
package com.simibubi.create.content.processing.recipe;

import net.neoforged.neoforge.items.ItemStackHandler;

public class ProcessingInventory extends ItemStackHandler {
    public float remainingTime;
    public boolean appliedRecipe;

    public ProcessingInventory() {
        super(16);
    }

    public boolean isEmpty() {
        for (int slot = 0; slot < getSlots(); slot++) {
            if (!getStackInSlot(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
