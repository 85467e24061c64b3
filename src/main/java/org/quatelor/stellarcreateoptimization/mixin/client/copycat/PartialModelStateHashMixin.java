/*
 * Replaces the Objects.hashCode call inside PartialModelState.hashCode with
 * CopycatKineticModelKeys.axisHash. That method receives the state itself, the object being hashed
 * and the original operation, so it can return a reused value or defer to the normal hash.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.copycat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticModelKeys;

@Pseudo
@Mixin(targets = "com.copycatsplus.copycats.foundation.copycat.model.kinetic.PartialModelState")
public abstract class PartialModelStateHashMixin {
    @WrapOperation(
        method = "hashCode()I",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/Objects;hashCode(Ljava/lang/Object;)I",
            remap = false
        ),
        require = 1,
        allow = 1,
        remap = false
    )
    private int stellar$reuseOwnedAxisHash(Object backingMap, Operation<Integer> original) {
        // Passing this lets axisHash tie the result to the state instance, and the original
        // operation lets it fall back to Objects.hashCode.
        return CopycatKineticModelKeys.axisHash(this, backingMap, original);
    }
}
