/*
 * Hooks Create's water-wheel renderer so every model it returns from getRotatedModel passes
 * through WaterWheelProxyRenderer.select, which may replace it with a level-of-detail proxy. The
 * renderer's own large flag tells select which wheel variant is being drawn.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelRenderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.waterwheel.WaterWheelProxyRenderer;

@Mixin(value = WaterWheelRenderer.class, remap = false)
public abstract class WaterWheelRendererMixin {
    @Shadow
    @Final
    protected boolean large;

    /**
     * Runs at each return of getRotatedModel with its result as original; require = 1 makes
     * loading fail if the target method is not found.
     */
    @ModifyReturnValue(
            method = "getRotatedModel(Lcom/simibubi/create/content/kinetics/waterwheel/WaterWheelBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/createmod/catnip/render/SuperByteBuffer;",
            at = @At("RETURN"),
            require = 1
    )
    private SuperByteBuffer stellar$selectShaderLod(
            SuperByteBuffer original,
            WaterWheelBlockEntity blockEntity,
            BlockState state
    ) {
        return WaterWheelProxyRenderer.select(blockEntity, state, this.large, original);
    }
}
