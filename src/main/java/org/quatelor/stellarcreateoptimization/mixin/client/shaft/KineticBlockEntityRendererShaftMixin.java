/*
 * Puts a cache in front of three KineticBlockEntityRenderer steps: the render type lookup, the
 * rotated model lookup and the axis used for the standard rotation transform. Each HEAD hook asks
 * ShaftRenderOptimization for a stored value and, if there is one, returns it and skips the
 * original body. On a miss the original runs and the matching RETURN hook stores its result. A
 * cancelled HEAD callback returns before any of the original's return instructions, so the
 * remember hooks fire only on misses.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.shaft;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftRenderOptimization;

@Mixin(value = KineticBlockEntityRenderer.class, remap = false)
public abstract class KineticBlockEntityRendererShaftMixin {
    /**
     * A null from the cache means nothing is stored, so the original method runs unchanged.
     */
    @Inject(method = "getRenderType(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/client/renderer/RenderType;", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$useCachedShaftRenderType(KineticBlockEntity te, BlockState state, CallbackInfoReturnable<RenderType> cir) {
        RenderType cached = ShaftRenderOptimization.cachedRenderType(te, state);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    /**
     * Runs only when the HEAD hook did not short-circuit, and stores whatever the original
     * computed, including a null return if the original produced one.
     */
    @Inject(method = "getRenderType(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/client/renderer/RenderType;", at = @At("RETURN"), require = 1, remap = false)
    private void stellar$rememberShaftRenderType(KineticBlockEntity te, BlockState state, CallbackInfoReturnable<RenderType> cir) {
        ShaftRenderOptimization.rememberRenderType(te, state, cir.getReturnValue());
    }

    @Inject(method = "getRotatedModel(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/createmod/catnip/render/SuperByteBuffer;", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$useCachedShaftModel(KineticBlockEntity te, BlockState state, CallbackInfoReturnable<SuperByteBuffer> cir) {
        SuperByteBuffer cached = ShaftRenderOptimization.cachedRotatedModel(te, state);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "getRotatedModel(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/createmod/catnip/render/SuperByteBuffer;", at = @At("RETURN"), require = 1, remap = false)
    private void stellar$rememberShaftModel(KineticBlockEntity te, BlockState state, CallbackInfoReturnable<SuperByteBuffer> cir) {
        ShaftRenderOptimization.rememberRotatedModel(te, state, cir.getReturnValue());
    }

    /**
     * Static because the target method is static. With a cached axis the transform is rebuilt from
     * it: getAngleForBe gives the angle for that axis and position, kineticRotationTransform
     * applies it with the given light, and the original is skipped. A null axis leaves the
     * original untouched.
     */
    @Inject(method = "standardKineticRotationTransform(Lnet/createmod/catnip/render/SuperByteBuffer;Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;I)Lnet/createmod/catnip/render/SuperByteBuffer;", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private static void stellar$useCachedShaftAxis(SuperByteBuffer buffer, KineticBlockEntity te, int light, CallbackInfoReturnable<SuperByteBuffer> cir) {
        Direction.Axis axis = ShaftRenderOptimization.cachedAxis(te);
        if (axis == null) {
            return;
        }
        float angle = KineticBlockEntityRenderer.getAngleForBe(te, te.getBlockPos(), axis);
        cir.setReturnValue(KineticBlockEntityRenderer.kineticRotationTransform(buffer, te, axis, angle, light));
    }
}
