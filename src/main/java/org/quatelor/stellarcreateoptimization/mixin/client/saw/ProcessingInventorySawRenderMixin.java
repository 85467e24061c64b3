/*
 * Adds saw-render empty checks to ProcessingInventory that read the inherited stacks list
 * directly.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.saw;

import com.simibubi.create.content.processing.recipe.ProcessingInventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.quatelor.stellarcreateoptimization.client.saw.SawRenderInventoryAccess;
import org.quatelor.stellarcreateoptimization.client.saw.SawRenderInventoryList;

@Mixin(ProcessingInventory.class)
public abstract class ProcessingInventorySawRenderMixin extends ItemStackHandler implements SawRenderInventoryAccess {

    @Override
    public boolean stellar$isEmptyForSawRender() {
        NonNullList<ItemStack> currentStacks = this.stacks;
        // A list proven empty answers without touching any slot.
        if (SawRenderInventoryList.isProvenEmpty(currentStacks)) return true;

        // Otherwise every slot is scanned, and the method returns false at the first non-empty
        // one. A list with zero slots counts as empty.
        int slots = currentStacks.size();
        for (int slot = 0; slot < slots; slot++) {
            if (!currentStacks.get(slot).isEmpty()) return false;
        }
        return true;
    }

    @Override
    public boolean stellar$isProvenEmptyForSawRender() {
        // Reports only the proof and never scans, so false does not mean the inventory holds
        // items.
        return SawRenderInventoryList.isProvenEmpty(this.stacks);
    }
}
