package org.quatelor.stellarcreateoptimization.mixin.client.basin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.processing.basin.BasinRenderer;
import com.tterrag.registrate.util.entry.ItemEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Slice;

@Mixin(value = BasinRenderer.class, priority = 1300)
public abstract class BasinRendererDieselGeneratorsMixin {
    /**
     * Replaces the first store to local slot 9 between the LinkedList construction and
     * renderItemsOnMold with an ArrayList presized to 18. The incoming list is discarded. require
     * = 0 lets this apply nothing when the selector finds no target.
     */
    @ModifyVariable(method = "@stellar:dieselBasinRender(stacks)",
            remap = false,
            at = @At(value = "STORE", ordinal = 0, remap = false),
            slice = @Slice(
                    from = @At(value = "NEW",
                            target = "java/util/LinkedList",
                            remap = false),
                    to = @At(value = "INVOKE",
                            target = "Lcom/jesz/createdieselgenerators/content/molds/MoldItemRenderer;renderItemsOnMold(Lcom/simibubi/create/content/processing/basin/BasinBlockEntity;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILjava/util/List;F)V",
                            remap = false)),
            index = 9,
            require = 0,
            allow = 1)
    private List<ItemStack> stellar$useArrayMoldStacks(List<ItemStack> stacks) {
        return new ArrayList<>(18);
    }

    /**
     * Empty stacks short-circuit to false, so only non-empty stacks reach the first isIn check.
     * require = 0 makes this optional like the injector above.
     */
    @WrapOperation(method = "@stellar:dieselBasinRender",
            remap = false,
            at = @At(value = "INVOKE",
                    target = "Lcom/tterrag/registrate/util/entry/ItemEntry;isIn(Lnet/minecraft/world/item/ItemStack;)Z",
                    remap = false,
                    ordinal = 0),
            require = 0,
            allow = 1)
    private boolean stellar$skipEmptyMoldLookup(ItemEntry<?> mold, ItemStack stack, Operation<Boolean> original) {
        return !stack.isEmpty() && original.call(mold, stack);
    }
}
