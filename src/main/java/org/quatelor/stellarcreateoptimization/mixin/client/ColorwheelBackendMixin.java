/*
 * Optionally hooks a Colorwheel backend class, if it is present, so that its shader-pack
 * compatibility check returns true when the forceColorwheelFallback config option is on and a
 * shader pack is in use.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

@Pseudo
@Mixin(targets = "dev.djefrey.colorwheel.ClrwlBackend")
public abstract class ColorwheelBackendMixin {
    @Inject(
            method = "isUsingCompatibleShaderPack()Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private static void stellar$allowConfiguredFallback(CallbackInfoReturnable<Boolean> cir) {
        // If either condition is false the method runs unmodified. require = 0 keeps a missing
        // target method from failing the mixin.
        if (StellarClientConfig.shaderFlywheel().forceColorwheelFallback() && ShadersModHelper.isShaderPackInUse()) {
            cir.setReturnValue(true);
        }
    }
}
