/*
 * Caches shaft render data for Create kinetic block entities in two tiers: the entity's own
 * ShaftRenderCacheAccess fields, and static identity maps keyed by the rendered BlockState and
 * shared across entities. Callers ask the cached method first; on null they compute the value and
 * hand it to the matching remember method. A reload clears the shared maps and advances the
 * generation that per-entity entries are stored under. Entities without the interface fall back to
 * checking their block state for the shaft, axis and render state, but get no render-type or model
 * caching.
 */
package org.quatelor.stellarcreateoptimization.client.shaft;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import java.util.IdentityHashMap;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class ShaftRenderOptimization {
    /**
     * Keys are compared by reference, not by equals.
     */
    private static final IdentityHashMap<BlockState, RenderType> SHARED_RENDER_TYPES = new IdentityHashMap<>();
    private static final IdentityHashMap<BlockState, SuperByteBuffer> SHARED_ROTATED_MODELS =
        new IdentityHashMap<>();
    /**
     * Starts at 1 and never takes the value 0.
     */
    private static long resourceGeneration = 1L;

    private ShaftRenderOptimization() {}

    /**
     * Only shafts are skipped, and only when the shaft config turns shader shadows off.
     */
    public static boolean shouldSkipShadow(BlockEntity blockEntity) {
        return blockEntity instanceof KineticBlockEntity kineticBlockEntity
            && isShaft(kineticBlockEntity)
            && !StellarClientConfig.shaft().renderShaderShadows();
    }

    /**
     * Checks the entity cache for the current generation first, then the shared map. A shared hit
     * is copied into the entity so the next call stops at the first check. Returns null for
     * non-shafts or when both tiers miss.
     */
    public static RenderType cachedRenderType(
        KineticBlockEntity blockEntity,
        BlockState renderedState
    ) {
        if (!(blockEntity instanceof ShaftRenderCacheAccess access) || !access.stellar$isCachedShaft()) {
            return null;
        }

        RenderType cached = access.stellar$getCachedShaftRenderType(renderedState, resourceGeneration);
        if (cached != null) {
            return cached;
        }
        RenderType shared = SHARED_RENDER_TYPES.get(renderedState);
        if (shared != null) {
            access.stellar$setCachedShaftRenderType(renderedState, shared, resourceGeneration);
        }
        return shared;
    }

    /**
     * Does nothing when the entity already holds this exact instance. Otherwise it overwrites the
     * shared entry, so the last writer wins for that rendered state.
     */
    public static void rememberRenderType(
        KineticBlockEntity blockEntity,
        BlockState renderedState,
        RenderType renderType
    ) {
        if (!(blockEntity instanceof ShaftRenderCacheAccess access)
            || !access.stellar$isCachedShaft()
            || renderType == null) {
            return;
        }
        if (access.stellar$getCachedShaftRenderType(renderedState, resourceGeneration) == renderType) {
            return;
        }
        SHARED_RENDER_TYPES.put(renderedState, renderType);
        access.stellar$setCachedShaftRenderType(renderedState, renderType, resourceGeneration);
    }

    /**
     * Same two-tier lookup as cachedRenderType, applied to rotated models.
     */
    public static SuperByteBuffer cachedRotatedModel(
        KineticBlockEntity blockEntity,
        BlockState renderedState
    ) {
        if (!(blockEntity instanceof ShaftRenderCacheAccess access) || !access.stellar$isCachedShaft()) {
            return null;
        }

        SuperByteBuffer cached = access.stellar$getCachedShaftRotatedModel(renderedState, resourceGeneration);
        if (cached != null) {
            return cached;
        }
        SuperByteBuffer shared = SHARED_ROTATED_MODELS.get(renderedState);
        if (shared != null) {
            access.stellar$setCachedShaftRotatedModel(renderedState, shared, resourceGeneration);
        }
        return shared;
    }

    /**
     * Same write rule as rememberRenderType.
     */
    public static void rememberRotatedModel(
        KineticBlockEntity blockEntity,
        BlockState renderedState,
        SuperByteBuffer model
    ) {
        if (!(blockEntity instanceof ShaftRenderCacheAccess access)
            || !access.stellar$isCachedShaft()
            || model == null) {
            return;
        }
        if (access.stellar$getCachedShaftRotatedModel(renderedState, resourceGeneration) == model) {
            return;
        }
        SHARED_ROTATED_MODELS.put(renderedState, model);
        access.stellar$setCachedShaftRotatedModel(renderedState, model, resourceGeneration);
    }

    /**
     * Later lookups pass the new generation, so values stored under the old one are not requested
     * again.
     */
    public static void onResourceReload() {
        SHARED_RENDER_TYPES.clear();
        SHARED_ROTATED_MODELS.clear();
        resourceGeneration++;
        // Incrementing past Long.MAX_VALUE wraps to negative values and eventually reaches 0,
        // which this check replaces with 1.
        if (resourceGeneration == 0L) {
            resourceGeneration = 1L;
        }
    }

    /**
     * An entity with the interface answers from its cached flag without rechecking its current
     * block state.
     */
    public static boolean isShaft(KineticBlockEntity blockEntity) {
        if (blockEntity instanceof ShaftRenderCacheAccess access) {
            return access.stellar$isCachedShaft();
        }
        return isShaftState(blockEntity.getBlockState());
    }

    public static Direction.Axis cachedAxis(KineticBlockEntity blockEntity) {
        if (blockEntity instanceof ShaftRenderCacheAccess access) {
            return access.stellar$isCachedShaft() ? access.stellar$getCachedShaftAxis() : null;
        }
        BlockState state = blockEntity.getBlockState();
        return isShaftState(state) ? ((IRotate) state.getBlock()).getRotationAxis(state) : null;
    }

    /**
     * Every shaft-like block renders as the plain shaft state for its axis. For example, an
     * encased shaft on axis X yields the shaft state for X.
     */
    public static BlockState cachedRenderState(KineticBlockEntity blockEntity) {
        if (blockEntity instanceof ShaftRenderCacheAccess access) {
            return access.stellar$isCachedShaft() ? access.stellar$getCachedShaftRenderState() : null;
        }
        BlockState state = blockEntity.getBlockState();
        if (!isShaftState(state)) {
            return null;
        }
        return KineticBlockEntityRenderer.shaft(((IRotate) state.getBlock()).getRotationAxis(state));
    }

    /**
     * Recomputes the whole snapshot from state, with null axis and render state when state is not
     * one of the shaft blocks.
     */
    public static void updateCachedState(ShaftRenderCacheAccess access, BlockState state) {
        boolean shaft = isShaftState(state);
        Direction.Axis axis = shaft ? ((IRotate) state.getBlock()).getRotationAxis(state) : null;
        BlockState renderState = shaft ? KineticBlockEntityRenderer.shaft(axis) : null;
        access.stellar$setShaftRenderCache(state, shaft, axis, renderState);
    }

    /**
     * The five Create blocks treated as shafts.
     */
    private static boolean isShaftState(BlockState state) {
        return AllBlocks.SHAFT.has(state)
            || AllBlocks.ANDESITE_ENCASED_SHAFT.has(state)
            || AllBlocks.BRASS_ENCASED_SHAFT.has(state)
            || AllBlocks.METAL_GIRDER_ENCASED_SHAFT.has(state)
            || AllBlocks.POWERED_SHAFT.has(state);
    }
}
