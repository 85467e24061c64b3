/*
 * Per-block-entity cache that ShaftRenderOptimization reads and writes. It holds a snapshot of the
 * last block state with its shaft flag, axis and render state, plus a render type and a rotated
 * model that are each stored and requested together with a resource generation.
 */
package org.quatelor.stellarcreateoptimization.client.shaft;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface ShaftRenderCacheAccess {
    BlockState stellar$getShaftCacheState();

    boolean stellar$isCachedShaft();

    Direction.Axis stellar$getCachedShaftAxis();

    BlockState stellar$getCachedShaftRenderState();

    /**
     * updateCachedState sets all four values together; axis and renderState are null whenever
     * shaft is false.
     */
    void stellar$setShaftRenderCache(
        BlockState state,
        boolean shaft,
        Direction.Axis axis,
        BlockState renderState
    );

    /**
     * ShaftRenderOptimization passes its current generation and treats a null result as a miss.
     */
    RenderType stellar$getCachedShaftRenderType(BlockState renderedState, long generation);

    void stellar$setCachedShaftRenderType(BlockState renderedState, RenderType renderType, long generation);

    SuperByteBuffer stellar$getCachedShaftRotatedModel(BlockState renderedState, long generation);

    void stellar$setCachedShaftRotatedModel(BlockState renderedState, SuperByteBuffer model, long generation);
}
