/*
 * Counts blend-mode override lookups in the per-program framebuffer class, whose
 * getBlendModeOverride also takes the Iris shader pack and program set. It feeds the same
 * recordBlendLookup counter as the ClrwlFramebuffers hook, so lookups through either class add to
 * one total.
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
@Mixin(targets = {"dev.djefrey.colorwheel.engine.ClrwlProgramFramebuffers"})
abstract class ColorwheelLegacyFramebufferDiagnosticsMixin {

    @Inject(
            method = "getBlendModeOverride(Ldev/djefrey/colorwheel/shaderpack/ClrwlProgramId;Lnet/irisshaders/iris/shaderpack/ShaderPack;Lnet/irisshaders/iris/shaderpack/programs/ProgramSet;)Ljava/util/Optional;",
            at = @At("HEAD"),
            remap = false
    )
    private void stellar$countBlendLookup(CallbackInfoReturnable<Optional<?>> cir) {
        ColorwheelDiagnostics.recordBlendLookup();
    }
}
