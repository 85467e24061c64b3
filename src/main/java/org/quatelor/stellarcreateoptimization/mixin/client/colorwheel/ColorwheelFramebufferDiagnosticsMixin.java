/*
 * Counts calls to Colorwheel's framebuffer getBlendModeOverride in ColorwheelDiagnostics. The hook
 * sits at HEAD, so every call counts regardless of its result, and the callback never sets a
 * value, so the lookup itself is untouched.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.colorwheel;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.colorwheel.ColorwheelDiagnostics;

@Pseudo
@Mixin(targets = "dev.djefrey.colorwheel.engine.ClrwlFramebuffers")
abstract class ColorwheelFramebufferDiagnosticsMixin {

    @Inject(method = "getBlendModeOverride(Ldev/djefrey/colorwheel/shaderpack/ClrwlProgramId;)Ljava/util/Optional;", at = @At("HEAD"), remap = false)
    private void stellar$countBlendLookup(CallbackInfoReturnable<Optional<?>> cir) {
        ColorwheelDiagnostics.recordBlendLookup();
    }
}
