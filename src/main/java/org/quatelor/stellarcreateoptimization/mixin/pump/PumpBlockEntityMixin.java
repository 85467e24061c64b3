/*
 * Takes over Create's pump endpoint search: the HEAD hook on searchForEndpointRecursively supplies
 * a return value on every call, so the original body never runs and PumpPressureGraphSearch.search
 * receives all five arguments unchanged.
 */
package org.quatelor.stellarcreateoptimization.mixin.pump;

import com.simibubi.create.content.fluids.pump.PumpBlockEntity;

import java.util.Map;
import java.util.Set;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.fluids.pump.PumpPressureGraphSearch;

@Mixin(PumpBlockEntity.class)
public abstract class PumpBlockEntityMixin {
    /**
     * The outermost call hands the whole search to the memoised one, so faces reached along
     * several routes are searched once.
     */
    @Inject(method = "searchForEndpointRecursively", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void stellar$searchMemoised(Map<BlockPos, Pair<Integer, Map<Direction, Boolean>>> pipeGraph,
            Set<BlockFace> targets, Map<Integer, Set<BlockFace>> validFaces, BlockFace currentFace, boolean pull,
            CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value on a cancellable CallbackInfoReturnable also cancels the method,
        // so Create's own recursion never starts from here.
        cir.setReturnValue(PumpPressureGraphSearch.search(pipeGraph, targets, validFaces, currentFace, pull));
    }
}
