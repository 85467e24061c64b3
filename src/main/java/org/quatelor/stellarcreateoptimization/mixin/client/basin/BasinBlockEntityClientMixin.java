package org.quatelor.stellarcreateoptimization.mixin.client.basin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;

import java.util.List;

import net.createmod.catnip.data.IntAttached;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the basin's visualized-output tick only when there is nothing for it to do. Subclasses and
 * virtual basins always run it unchanged.
 */
@Mixin(BasinBlockEntity.class)
public abstract class BasinBlockEntityClientMixin {
    @Shadow(remap = false) private List<IntAttached<ItemStack>> visualizedOutputItems;
    @Shadow(remap = false) private List<IntAttached<FluidStack>> visualizedOutputFluids;

    @WrapWithCondition(method = "tick()V",
            remap = false,
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/processing/basin/BasinBlockEntity;tickVisualizedOutputs()V",
                    remap = false),
            require = 1,
            allow = 1)
    private boolean stellar$tickNonEmptyVisualizedOutputs(BasinBlockEntity basin) {
        // The exact-class check keeps any subclass on the original path. Otherwise the call is
        // skipped only while both output lists are empty.
        return basin.getClass() != BasinBlockEntity.class
                || basin.isVirtual()
                || !visualizedOutputFluids.isEmpty()
                || !visualizedOutputItems.isEmpty();
    }
}
