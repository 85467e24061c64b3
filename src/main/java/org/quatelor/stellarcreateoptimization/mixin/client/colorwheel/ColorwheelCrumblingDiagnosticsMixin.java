/*
 * Counts in ColorwheelDiagnostics each indirect draw that Colorwheel issues while rendering
 * block-breaking crumbling. @Pseudo lets the mixin be declared when Colorwheel is not loaded.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.colorwheel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.colorwheel.ColorwheelDiagnostics;

@Pseudo
@Mixin(targets = "dev.djefrey.colorwheel.indirect.ClrwlIndirectDrawManager")
abstract class ColorwheelCrumblingDiagnosticsMixin {

    /**
     * Shifting AFTER places the count just past each glDrawElementsIndirect call, so every such
     * call in renderCrumbling adds one, and only once issued.
     */
    @Inject(
            method = "renderCrumbling(Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Ljava/util/List;)V",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL40;glDrawElementsIndirect(IIJ)V", shift = At.Shift.AFTER),
            remap = false
    )
    private void stellar$countDraw(CallbackInfo ci) {
        ColorwheelDiagnostics.recordIndirectCrumblingDraw();
    }
}
