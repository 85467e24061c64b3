package org.quatelor.stellarcreateoptimization.mixin.client.belt;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltMainInstanceCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltRenderTypeBatchAccess;
import org.quatelor.stellarcreateoptimization.client.belt.BeltShadowInstanceCache;
import org.quatelor.stellarcreateoptimization.client.belt.FunnelFlapCompatibility;

/**
 * Draws the belt caches' queued geometry for a vanilla buffer source before the render type
 * clears its state, mirroring the Iris fully-buffered hook. The owner is set by
 * BufferSourceBeltBodyVboMixin only around its own batch draw.
 */
@Mixin(RenderType.class)
public abstract class RenderTypeBeltBodyVboMixin implements BeltRenderTypeBatchAccess {
    @Unique private Object stellar$beltBatchOwner;

    @Override
    public void stellar$setBeltBatchOwner(Object owner) {
        stellar$beltBatchOwner = owner;
    }

    @Override
    public void stellar$drawBeltQueued(Object owner) {
        RenderType type = (RenderType) (Object) this;
        // Same order as the Iris hook: instances, then the VBO fallback, then shadow and flaps.
        BeltMainInstanceCache.drawQueued(owner, type);
        BeltBodyVboCache.drawQueued(owner, type);
        BeltShadowInstanceCache.drawQueued(owner, type);
        FunnelFlapCompatibility.drawQueued(owner, type);
    }

    @WrapOperation(method = "draw(Lcom/mojang/blaze3d/vertex/MeshData;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;clearRenderState()V"),
            require = 1, allow = 1)
    private void stellar$drawBeltQueuedBeforeClear(RenderType type, Operation<Void> original) {
        Object owner = stellar$beltBatchOwner;
        if (owner == null) {
            original.call(type);
            return;
        }
        // The state is cleared even when a queued draw throws.
        try {
            stellar$drawBeltQueued(owner);
        } finally {
            original.call(type);
        }
    }
}
