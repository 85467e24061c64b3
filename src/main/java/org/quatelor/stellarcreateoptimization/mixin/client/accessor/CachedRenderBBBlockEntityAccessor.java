/*
 * Mixin invoker that lets the RenderBoundingBoxInvalidationAccess interface trigger a
 * CachedRenderBBBlockEntity's own render bounding box invalidation.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.accessor;

import com.simibubi.create.foundation.blockEntity.CachedRenderBBBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.quatelor.stellarcreateoptimization.client.util.RenderBoundingBoxInvalidationAccess;

@Mixin(CachedRenderBBBlockEntity.class)
public interface CachedRenderBBBlockEntityAccessor extends RenderBoundingBoxInvalidationAccess {
    /**
     * With remap off, the name invalidateRenderBoundingBox is used as written and is not run
     * through the game's mappings.
     */
    @Override
    @Invoker(value = "invalidateRenderBoundingBox", remap = false)
    void stellar$invalidateRenderBoundingBox();
}
