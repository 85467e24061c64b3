package org.quatelor.stellarcreateoptimization.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.content.kinetics.base.SingleAxisRotatingVisual;

import net.createmod.catnip.theme.Color;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SingleAxisRotatingVisual.class, remap = false)
public abstract class SingleAxisRotatingVisualMixin {

    /**
     * Carries the colour comparison from the setColor wrapper to the setChanged wrapper within one
     * tick. If setColor is not reached in a tick, the flag keeps its previous value.
     */
    @Unique
    private boolean stellar$tickColorChanged;

    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/base/RotatingInstance;setColor(Lnet/createmod/catnip/theme/Color;)Lcom/simibubi/create/content/kinetics/base/RotatingInstance;"),
            require = 0,
            allow = 2
    )
    private RotatingInstance stellar$writeColorOnlyWhenChanged(
            RotatingInstance instance,
            Color colour,
            Operation<RotatingInstance> original
    ) {
        // Only the low 24 RGB bits are compared, so alpha is ignored. Each channel is cast to byte
        // to match the signed instance fields; for example, red 0xFF compares as -1.
        int rgb = colour.getRGB() & 0xFFFFFF;
        stellar$tickColorChanged = instance.red != (byte) (rgb >> 16)
                || instance.green != (byte) (rgb >> 8)
                || instance.blue != (byte) rgb;
        if (!stellar$tickColorChanged) {
            return instance;
        }
        return original.call(instance, colour);
    }

    /**
     * Skips marking the instance changed when setColor found the same colour.
     */
    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/base/RotatingInstance;setChanged()V"),
            require = 0,
            allow = 1
    )
    private void stellar$markColorChangeOnlyWhenNeeded(
            RotatingInstance instance,
            Operation<Void> original
    ) {
        if (stellar$tickColorChanged) {
            original.call(instance);
        }
    }
}
