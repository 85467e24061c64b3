package org.quatelor.stellarcreateoptimization.mixin.client.belt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.logistics.FlapStuffs;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCompatibility;
import org.quatelor.stellarcreateoptimization.client.belt.FunnelFlapCompatibility;

@Mixin(value = FlapStuffs.class, remap = false)
public abstract class FlapStuffsMixin {
    /**
     * Runs before Create lights the flap buffer, because the instanced path takes only buffers
     * without custom light. Instancing is tried first, then one bulk write of all four flaps;
     * both decline outside a funnel render.
     */
    @Inject(method = "renderFlaps(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;"
            + "Lnet/createmod/catnip/render/SuperByteBuffer;Lnet/minecraft/world/phys/Vec3;"
            + "Lnet/minecraft/core/Direction;FFI)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void stellar$renderFlapsInBulk(PoseStack poseStack, VertexConsumer consumer, SuperByteBuffer flapBuffer,
            Vec3 pivot, Direction facing, float flapness, float zOffset, int light, CallbackInfo ci) {
        if (FunnelFlapCompatibility.render(poseStack, consumer, flapBuffer, pivot, facing, flapness, zOffset, light)
                || BeltBodyVboCompatibility.renderFunnelFlaps(poseStack, consumer, flapBuffer, pivot, facing,
                        flapness, zOffset, light)) {
            ci.cancel();
        }
    }
}
