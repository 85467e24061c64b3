/*
 * Adds one to the instancing-draw count in ColorwheelDiagnostics each time a pooled Colorwheel
 * mesh's draw(int) returns. A draw that throws is not counted.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.colorwheel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.colorwheel.ColorwheelDiagnostics;

@Pseudo
@Mixin(targets = "dev.djefrey.colorwheel.engine.ClrwlMeshPool$PooledMesh")
abstract class ColorwheelDrawDiagnosticsMixin {

    @Inject(method = "draw(I)V", at = @At("RETURN"), remap = false)
    private void stellar$countDraw(CallbackInfo ci) {
        ColorwheelDiagnostics.recordInstancingDraw();
    }
}
