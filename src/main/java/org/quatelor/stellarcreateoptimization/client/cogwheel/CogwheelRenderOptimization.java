/*
 * A two-level cache of render types and rotated models for stock cogwheels. Lookups first try the
 * block entity's own slot through CogwheelRenderCacheAccess, then a shared map keyed by the
 * rendered BlockState. A shared hit is copied into the entity's slot. The remember methods write
 * both levels. A resource reload clears the shared maps and advances the generation passed to
 * every slot call. Block entities that are not stock cogwheels or do not implement the interface
 * get null and no-ops.
 */
package org.quatelor.stellarcreateoptimization.client.cogwheel;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.IdentityHashMap;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticVboPolicy;

public final class CogwheelRenderOptimization {
    /**
     * Keyed by object identity, so only the same BlockState instance hits.
     */
    private static final IdentityHashMap<BlockState, RenderType> SHARED_RENDER_TYPES = new IdentityHashMap<>();
    private static final IdentityHashMap<BlockState, SuperByteBuffer> SHARED_ROTATED_MODELS = new IdentityHashMap<>();
    /**
     * Starts at 1 and is never 0, even after wrapping.
     */
    private static long resourceGeneration = 1L;

    private CogwheelRenderOptimization() {
    }

    public static RenderType cachedRenderType(KineticBlockEntity blockEntity, BlockState renderedState) {
        if (!KineticVboPolicy.isStockCogwheel(blockEntity) || !(blockEntity instanceof CogwheelRenderCacheAccess access)) {
            return null;
        }
        // The entity's own slot is tried first, using the current generation.
        RenderType cached = access.stellar$getCachedCogwheelRenderType(renderedState, resourceGeneration);
        if (cached != null) {
            return cached;
        }
        // A shared hit is written into the entity's slot so its next lookup stops there; null
        // means the caller must build the value and pass it to rememberRenderType.
        RenderType shared = SHARED_RENDER_TYPES.get(renderedState);
        if (shared != null) {
            access.stellar$setCachedCogwheelRenderType(renderedState, shared, resourceGeneration);
        }
        return shared;
    }

    public static void rememberRenderType(KineticBlockEntity blockEntity, BlockState renderedState, RenderType renderType) {
        if (!KineticVboPolicy.isStockCogwheel(blockEntity) || renderType == null || !(blockEntity instanceof CogwheelRenderCacheAccess access)) {
            return;
        }
        // An identical instance is already stored for this entity and generation, so both writes
        // are skipped.
        if (access.stellar$getCachedCogwheelRenderType(renderedState, resourceGeneration) == renderType) {
            return;
        }
        SHARED_RENDER_TYPES.put(renderedState, renderType);
        access.stellar$setCachedCogwheelRenderType(renderedState, renderType, resourceGeneration);
    }

    public static SuperByteBuffer cachedRotatedModel(KineticBlockEntity blockEntity, BlockState renderedState) {
        if (!KineticVboPolicy.isStockCogwheel(blockEntity) || !(blockEntity instanceof CogwheelRenderCacheAccess access)) {
            return null;
        }
        SuperByteBuffer cached = access.stellar$getCachedCogwheelRotatedModel(renderedState, resourceGeneration);
        if (cached != null) {
            return cached;
        }
        // Same fallback as cachedRenderType: a shared hit is copied into the entity's slot, and
        // null leaves building and remembering to the caller.
        SuperByteBuffer shared = SHARED_ROTATED_MODELS.get(renderedState);
        if (shared != null) {
            access.stellar$setCachedCogwheelRotatedModel(renderedState, shared, resourceGeneration);
        }
        return shared;
    }

    public static void rememberRotatedModel(KineticBlockEntity blockEntity, BlockState renderedState, SuperByteBuffer model) {
        if (!KineticVboPolicy.isStockCogwheel(blockEntity) || model == null || !(blockEntity instanceof CogwheelRenderCacheAccess access)) {
            return;
        }
        // Same early return as rememberRenderType when this exact model is already in the entity's
        // slot.
        if (access.stellar$getCachedCogwheelRotatedModel(renderedState, resourceGeneration) == model) {
            return;
        }
        SHARED_ROTATED_MODELS.put(renderedState, model);
        access.stellar$setCachedCogwheelRotatedModel(renderedState, model, resourceGeneration);
    }

    /**
     * Clearing the shared maps and advancing the generation together means the next lookups run
     * with a new generation and an empty shared level.
     */
    public static void onResourceReload() {
        SHARED_RENDER_TYPES.clear();
        SHARED_ROTATED_MODELS.clear();
        resourceGeneration++;
        // The counter only reaches 0 after wrapping from Long.MAX_VALUE through the negatives; it
        // then jumps to 1 so 0 is never used.
        if (resourceGeneration == 0L) {
            resourceGeneration = 1L;
        }
    }
}
