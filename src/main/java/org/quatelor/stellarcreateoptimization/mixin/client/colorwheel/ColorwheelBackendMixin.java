/*
 * Makes Colorwheel's backend report a compatible shader pack when the client config forces the
 * fallback and a shader pack is active. In every other case the original check decides. @Pseudo
 * and require = 0 let the mixin be declared without Colorwheel present.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.colorwheel;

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
        remap = false,
        require = 0
    )
    private static void stellar$allowConfiguredFallback(CallbackInfoReturnable<Boolean> cir) {
        // Both conditions must hold. With the option off, or with no shader pack in use, the
        // return value is left to the original method.
        if (StellarClientConfig.shaderFlywheel().forceColorwheelFallback()
                && ShadersModHelper.isShaderPackInUse()) {
            cir.setReturnValue(true);
        }
    }
}
