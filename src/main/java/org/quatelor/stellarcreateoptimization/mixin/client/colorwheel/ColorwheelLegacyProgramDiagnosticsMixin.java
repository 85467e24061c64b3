/*
 * Counts the work done by Colorwheel program objects for ColorwheelDiagnostics: compile attempts
 * and created programs in createProgram, every bind, and integer vector uniform uploads. Each hook
 * only records and never changes what the original code does. The two createProgram hooks count
 * attempts at HEAD and non-null results at RETURN, so the gap between the two counters is the
 * number of attempts that produced no program.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.colorwheel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.colorwheel.ColorwheelDiagnostics;

@Pseudo
@Mixin(targets = {"dev.djefrey.colorwheel.compile.ClrwlProgram"})
abstract class ColorwheelLegacyProgramDiagnosticsMixin {

    // The HEAD hook counts every call, including ones that later return null or throw.
    @Inject(
            method = "createProgram(Ljava/lang/String;Ldev/djefrey/colorwheel/shaderpack/ClrwlProgramId;Ldev/djefrey/colorwheel/compile/ClrwlProgramSource;Ldev/djefrey/colorwheel/shaderpack/ClrwlShaderProperties;Lnet/irisshaders/iris/uniforms/custom/CustomUniforms;Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;)Ldev/djefrey/colorwheel/compile/ClrwlProgram;",
            at = @At("HEAD"),
            remap = false
    )
    private static void stellar$countCompileAttempt(CallbackInfoReturnable<Object> cir) {
        ColorwheelDiagnostics.recordColorwheelCompile();
    }

    @Inject(
            method = "createProgram(Ljava/lang/String;Ldev/djefrey/colorwheel/shaderpack/ClrwlProgramId;Ldev/djefrey/colorwheel/compile/ClrwlProgramSource;Ldev/djefrey/colorwheel/shaderpack/ClrwlShaderProperties;Lnet/irisshaders/iris/uniforms/custom/CustomUniforms;Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;)Ldev/djefrey/colorwheel/compile/ClrwlProgram;",
            at = @At("RETURN"),
            remap = false
    )
    private static void stellar$countCreatedProgram(CallbackInfoReturnable<Object> cir) {
        // A null result counts only as an attempt, never as a created program.
        if (cir.getReturnValue() != null) {
            ColorwheelDiagnostics.recordProgramCreated();
        }
    }

    @Inject(
            method = "bind(IILdev/engine_room/flywheel/api/material/Material;Ldev/djefrey/colorwheel/engine/ClrwlInstanceVisual;Lorg/joml/Vector3fc;Ldev/djefrey/colorwheel/engine/ClrwlRenderingPhase;Ldev/djefrey/colorwheel/engine/ClrwlBlendModeOverride;)V",
            at = @At("HEAD"),
            remap = false
    )
    private void stellar$countBind(CallbackInfo ci) {
        // Each bind also counts one common-uniform upload, so these two counters rise in step, one
        // per bind.
        ColorwheelDiagnostics.recordColorwheelBind();
        ColorwheelDiagnostics.recordCommonUniforms();
    }

    @Inject(method = "setUniformI(III)V", at = @At("RETURN"), remap = false)
    private void stellar$countAtlasUpload(int location, int x, int y, CallbackInfo ci) {
        // The location is passed on with the count. The two-component overload and the
        // four-component overload below both feed this same counter.
        ColorwheelDiagnostics.recordVectorUniformUpload(location);
    }

    @Inject(method = "setUniformI(IIIII)V", at = @At("RETURN"), remap = false)
    private void stellar$countBlendUpload(int location, int x, int y, int z, int w, CallbackInfo ci) {
        // The component values are ignored here; only the location reaches the diagnostics.
        ColorwheelDiagnostics.recordVectorUniformUpload(location);
    }
}
