/*
 * Per-block-entity cache slots for a cogwheel's render type and rotated model, each read and
 * written together with the rendered state and the current resource generation. An implementation
 * can use the generation to tell entries stored before a resource reload.
 */
package org.quatelor.stellarcreateoptimization.client.cogwheel;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

public interface CogwheelRenderCacheAccess {
    RenderType stellar$getCachedCogwheelRenderType(BlockState renderedState, long resourceGeneration);

    void stellar$setCachedCogwheelRenderType(BlockState renderedState, RenderType renderType, long resourceGeneration);

    SuperByteBuffer stellar$getCachedCogwheelRotatedModel(BlockState renderedState, long resourceGeneration);

    void stellar$setCachedCogwheelRotatedModel(BlockState renderedState, SuperByteBuffer model, long resourceGeneration);
}
