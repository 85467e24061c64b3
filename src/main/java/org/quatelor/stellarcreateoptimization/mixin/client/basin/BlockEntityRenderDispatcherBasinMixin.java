package org.quatelor.stellarcreateoptimization.mixin.client.basin;

import com.google.common.collect.ImmutableMap;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Holds a one-entry cache of the last renderer-map lookup made on the render thread.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherBasinMixin {
    @Unique
    private Map<?, ?> stellar$rendererLookupMap;
    @Unique
    private Object stellar$rendererLookupType;
    @Unique
    private Object stellar$rendererLookupResult;

    /**
     * Repeated lookups of the same type in the same map return the remembered result without
     * calling Map.get again.
     */
    @WrapOperation(method = "getRenderer(Lnet/minecraft/world/level/block/entity/BlockEntity;)Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderer;",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;",
                    remap = false),
            require = 0,
            allow = 1)
    private Object stellar$reuseConsecutiveRendererLookup(Map<?, ?> renderers, Object type, Operation<Object> original) {
        // The cache fields are plain and unsynchronized, so other threads always go straight to
        // the map.
        if (!RenderSystem.isOnRenderThread()) {
            return original.call(renderers, type);
        }

        // Both keys compare by identity, not equals. A remembered null result is also reused.
        if (renderers == stellar$rendererLookupMap && type == stellar$rendererLookupType) {
            return stellar$rendererLookupResult;
        }

        Object renderer = original.call(renderers, type);
        // Only ImmutableMap results are remembered, because their contents cannot change. Any
        // other map clears the entry, so it is never answered from a stale cache.
        if (renderers instanceof ImmutableMap<?, ?>) {
            stellar$rendererLookupMap = renderers;
            stellar$rendererLookupType = type;
            stellar$rendererLookupResult = renderer;
        } else if (stellar$rendererLookupMap != null) {
            stellar$rendererLookupMap = null;
            stellar$rendererLookupType = null;
            stellar$rendererLookupResult = null;
        }

        return renderer;
    }
}
