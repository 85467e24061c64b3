/*
 * Replaces the isEmpty call that SawRenderer.renderItems makes on the inventory with
 * stellar$isEmptyForSawRender. That method can answer from a proven-empty list without a slot
 * scan. The swap happens only for exact SawBlockEntity and ProcessingInventory classes on the
 * client, for non-virtual saws, and when the checked inventory is the saw's own. Every other case
 * calls the original isEmpty.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.saw;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawRenderer;
import com.simibubi.create.content.processing.recipe.ProcessingInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.saw.SawRenderInventoryAccess;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

@Mixin(SawRenderer.class)
public abstract class SawRendererInventoryMixin {

    @WrapOperation(method = "renderItems(Lcom/simibubi/create/content/kinetics/saw/SawBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/processing/recipe/ProcessingInventory;isEmpty()Z",
                    remap = false),
            require = 1, allow = 1, remap = false)
    private boolean stellar$isSawRenderInventoryEmpty(ProcessingInventory inventory,
                                                      Operation<Boolean> original,
                                                      @Local(argsOnly = true) SawBlockEntity blockEntity) {
        if (!StellarClientConfig.sawIdleClientFastPathsEnabled()
                || blockEntity.getClass() != SawBlockEntity.class
                || inventory.getClass() != ProcessingInventory.class
                || blockEntity.inventory != inventory
                || !blockEntity.hasLevel()
                || !blockEntity.getLevel().isClientSide
                || blockEntity.isVirtual()
                || !(inventory instanceof SawRenderInventoryAccess access)) return original.call(inventory);

        // This gives the same answer as a full slot scan, except that a proven-empty list skips
        // the scan.
        return access.stellar$isEmptyForSawRender();
    }
}
