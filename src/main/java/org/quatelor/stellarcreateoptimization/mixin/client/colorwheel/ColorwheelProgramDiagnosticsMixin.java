/*
 * Records Colorwheel shader program activity by injecting into its program class and calling one
 * static ColorwheelDiagnostics method per event. Link preparation is recorded on entry to preLink,
 * while program creation is recorded only on return from postLink, so a link that throws partway
 * counts as prepared but not created. Binds and common-uniform setup are recorded on method entry.
 * @Pseudo lets the mixin load even when Colorwheel is not installed.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.colorwheel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.colorwheel.ColorwheelDiagnostics;

@Pseudo
@Mixin(targets = "dev.djefrey.colorwheel.compile.ClrwlProgram")
abstract class ColorwheelProgramDiagnosticsMixin {
    @Inject(method = "preLink()V", at = @At("HEAD"), remap = false)
    private void stellar$countLinkPreparation(CallbackInfo ci) {
        ColorwheelDiagnostics.recordLinkPreparation();
    }

    @Inject(
            method = "postLink(Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Ldev/djefrey/colorwheel/shaderpack/ClrwlPackDirectives;)V",
            at = @At("RETURN"),
            remap = false
    )
    private void stellar$countCreatedProgram(CallbackInfo ci) {
        ColorwheelDiagnostics.recordProgramCreated();
    }

    @Inject(method = "bind()V", at = @At("HEAD"), remap = false)
    private void stellar$countBind(CallbackInfo ci) {
        ColorwheelDiagnostics.recordColorwheelBind();
    }

    @Inject(
            method = "setClrwlCommonUniforms(Ldev/engine_room/flywheel/api/material/Material;Ldev/djefrey/colorwheel/engine/ClrwlBlendModeOverride;Ldev/djefrey/colorwheel/engine/ClrwlRenderingPhase;)V",
            at = @At("HEAD"),
            remap = false
    )
    private void stellar$countCommonUniforms(CallbackInfo ci) {
        ColorwheelDiagnostics.recordCommonUniforms();
    }

    /**
     * Shifted after glUniform2i rather than placed at HEAD, so a call that returns before reaching
     * the GL upload records nothing.
     */
    @Inject(
            method = "setIVec2(Ljava/lang/String;II)V",
            remap = false,
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL20;glUniform2i(III)V", shift = At.Shift.AFTER)
    )
    private void stellar$countAtlasUpload(CallbackInfo ci) {
        ColorwheelDiagnostics.recordVectorUniformUpload();
    }

    /**
     * Feeds the same vector-upload counter as the 2-component setter, so the recorded total cannot
     * tell the two setters apart.
     */
    @Inject(
            method = "setIVec4(Ljava/lang/String;IIII)V",
            remap = false,
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL20;glUniform4i(IIIII)V", shift = At.Shift.AFTER)
    )
    private void stellar$countBlendUpload(CallbackInfo ci) {
        ColorwheelDiagnostics.recordVectorUniformUpload();
    }
}
