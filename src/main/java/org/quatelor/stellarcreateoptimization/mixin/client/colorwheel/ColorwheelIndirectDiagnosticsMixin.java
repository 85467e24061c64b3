/*
 * Records one indirect batch in ColorwheelDiagnostics each time a Colorwheel indirect culling
 * group's MultiDraw finishes submitting for a program. Because the count is taken at RETURN, a
 * submit that throws adds nothing.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.colorwheel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.colorwheel.ColorwheelDiagnostics;

@Pseudo
@Mixin(targets = "dev.djefrey.colorwheel.indirect.ClrwlIndirectCullingGroup$MultiDraw")
abstract class ColorwheelIndirectDiagnosticsMixin {

    @Inject(method = "submit(Ldev/djefrey/colorwheel/compile/ClrwlProgram;)V", at = @At("RETURN"), remap = false)
    private void stellar$countBatch(CallbackInfo ci) {
        ColorwheelDiagnostics.recordIndirectBatch();
    }
}
