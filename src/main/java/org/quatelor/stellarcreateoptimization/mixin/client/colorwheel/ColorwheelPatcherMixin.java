/*
 * Once Colorwheel Patcher's init returns, this hook asks ColorwheelPatcherShaderpackSelector to
 * replace the active shader pack. An init that throws never reaches this hook, so no replacement
 * is attempted in that case.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.colorwheel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.colorwheel.ColorwheelPatcherShaderpackSelector;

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
