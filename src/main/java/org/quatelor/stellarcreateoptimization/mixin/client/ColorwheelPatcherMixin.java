/*
 * After the Colorwheel patcher's init method returns, asks ColorwheelPatcherShaderpackSelector to
 * replace the active shader pack, so the selection only happens once the initial patching has
 * finished. @Pseudo lets the mixin name a target class that may not be loaded.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.ColorwheelPatcherShaderpackSelector;

@Pseudo
@Mixin(targets = "dev.djefrey.colorwheel_patcher.ClrwlPatcher")
public abstract class ColorwheelPatcherMixin {
    @Inject(
            method = "init(Ldev/djefrey/colorwheel_patcher/Version;Ljava/nio/file/Path;Ljava/nio/file/Path;)V",
            at = @At("RETURN"),
            remap = false
    )
    private static void stellar$selectPatchedShaderpack(CallbackInfo ci) {
        ColorwheelPatcherShaderpackSelector.replaceActiveShaderpackAfterInitialPatching();
    }
}
