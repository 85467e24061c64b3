/*
 * Exposes the private previous and current values of catnip's LerpedFloat, so both can be read
 * directly without calling its own methods.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import net.createmod.catnip.animation.LerpedFloat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LerpedFloat.class, remap = false)
public interface LerpedFloatRenderAccessor {
    @Accessor("previousValue")
    float stellar$getPreviousValue();

    @Accessor("value")
    float stellar$getCurrentValue();
}
