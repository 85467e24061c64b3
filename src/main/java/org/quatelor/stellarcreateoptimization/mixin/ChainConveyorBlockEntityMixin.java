/*
 * Trims two pieces of chain conveyor work. updateChainShapes is cancelled unless the level is
 * client-side. Both updateBoxWorldPositions calls inside tick are skipped when the conveyor
 * carries no looping or travelling packages. require and allow pin the wrap to exactly two call
 * sites.
 */
package org.quatelor.stellarcreateoptimization.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorPackage;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChainConveyorBlockEntity.class, remap = false)
public abstract class ChainConveyorBlockEntityMixin {
    @Inject(method = "updateChainShapes()V", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void stellar$skipServerChainShapes(CallbackInfo ci) {
        Level level = ((ChainConveyorBlockEntity) (Object) this).getLevel();
        // A missing level is treated like the server and also cancels.
        if (level == null || !level.isClientSide()) {
            ci.cancel();
        }
    }

    @WrapOperation(method = "tick()V",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/chainConveyor/ChainConveyorBlockEntity;updateBoxWorldPositions()V", remap = false),
            remap = false,
            require = 2,
            allow = 2)
    private void stellar$skipEmptyPackagePositions(ChainConveyorBlockEntity blockEntity, Operation<Void> original) {
        // Position updates run only when at least one package exists.
        if (stellar$hasPackages(blockEntity)) {
            original.call(blockEntity);
        }
    }

    /**
     * Checks the looping list first, then each travelling list. A map key with an empty list does
     * not count, and the method returns at the first non-empty list.
     */
    private static boolean stellar$hasPackages(ChainConveyorBlockEntity blockEntity) {
        if (!blockEntity.getLoopingPackages().isEmpty()) {
            return true;
        }

        for (Map.Entry<?, List<ChainConveyorPackage>> entry : blockEntity.getTravellingPackages().entrySet()) {
            if (!entry.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
