/*
 * Replaces the backing list that ItemStackHandler builds in its int constructor and in setSize
 * with a SawRenderInventoryList. This happens only for exact ProcessingInventory instances created
 * on the client thread while saw fast paths are enabled. Every other handler gets the list
 * NonNullList.withSize would build. ProcessingInventorySawRenderMixin later asks
 * SawRenderInventoryList whether this list is proven empty.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.saw;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.processing.recipe.ProcessingInventory;

import net.minecraft.client.Minecraft;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.saw.SawRenderInventoryList;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

@Mixin(value = ItemStackHandler.class)
public abstract class ItemStackHandlerSawListMixin {

    /**
     * require and allow of 2 mean both call sites, the constructor and setSize, must be wrapped
     * exactly once.
     */
    @SuppressWarnings("all")
    @WrapOperation(method = {"<init>(I)V", "setSize(I)V"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/core/NonNullList;withSize(ILjava/lang/Object;)Lnet/minecraft/core/NonNullList;",
                    remap = true),
            require = 2, allow = 2, remap = false)
    private NonNullList<ItemStack> stellar$createTrackedSawList(int size, Object defaultValue, Operation<NonNullList<ItemStack>> original) {
        // The exact-class check excludes subclasses of ProcessingInventory. The fill value must be
        // the ItemStack.EMPTY instance itself, compared by identity.
        if (!StellarClientConfig.sawIdleClientFastPathsEnabled()
                || ((Object) this).getClass() != ProcessingInventory.class
                || defaultValue != ItemStack.EMPTY) return original.call(size, defaultValue);

        Minecraft minecraft = Minecraft.getInstance();
        // Falls back when no client instance exists or when the handler is built off the client
        // thread.
        if (minecraft == null || !minecraft.isSameThread()) return original.call(size, defaultValue);
        return SawRenderInventoryList.create(size);
    }
}
