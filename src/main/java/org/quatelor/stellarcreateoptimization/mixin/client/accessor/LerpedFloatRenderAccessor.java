/*
 * Mixin accessor exposing a Catnip LerpedFloat's previous and current values directly. Remap is
 * off because these are library field names.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.accessor;

import net.createmod.catnip.animation.LerpedFloat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LerpedFloat.class)
public interface LerpedFloatRenderAccessor {
    @Accessor(value = "previousValue", remap = false)
    float stellar$getPreviousValue();

    @Accessor(value = "value", remap = false)
    float stellar$getCurrentValue();
}
