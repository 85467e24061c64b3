package org.quatelor.stellarcreateoptimization.mixin.client.basin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.foundation.blockEntity.behaviour.fluid.SmartFluidTankBehaviour;

import net.createmod.catnip.animation.LerpedFloat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.basin.BasinFluidTickState;

@Mixin(SmartFluidTankBehaviour.TankSegment.class)
public abstract class SmartFluidTankSegmentBasinMixin {
    /**
     * Wraps the LerpedFloat each tank segment creates for its fluid level so BasinFluidTickState
     * can watch it. The behaviour argument is the segment's owning tank behaviour, taken from the
     * constructor.
     */
    @WrapOperation(method = "<init>(Lcom/simibubi/create/foundation/blockEntity/behaviour/fluid/SmartFluidTankBehaviour;I)V",
            remap = false,
            at = @At(value = "INVOKE",
                    target = "Lnet/createmod/catnip/animation/LerpedFloat;linear()Lnet/createmod/catnip/animation/LerpedFloat;",
                    remap = false),
            require = 1,
            allow = 1)
    private static LerpedFloat stellar$trackBasinFluidLevel(Operation<LerpedFloat> original,
                                                            SmartFluidTankBehaviour behaviour) {
        return BasinFluidTickState.wrapLinear(original.call(), behaviour);
    }
}
