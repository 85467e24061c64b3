/*
 * Sets Iris' current block entity id from a chute's block state, then hands back a buffer source
 * that routes each buffer request through a render type wrapped once in Iris' block entity state.
 * begin and end must be called as a pair; between them, static state holds the real buffer source.
 * A source that is not Groupable, or a missing block state id map, makes begin return the original
 * source unchanged, and end then does nothing.
 */
package org.quatelor.stellarcreateoptimization.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.irisshaders.batchedentityrendering.impl.Groupable;
import net.irisshaders.iris.layer.BlockEntityRenderStateShard;
import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wraps the render types requested from an Iris buffer source in Iris' block entity render state,
 * with the current block entity id set from the given block state.
 */
public final class ChuteIrisBufferSource {
    private static final String BLOCK_ENTITY_RENDER_TYPE = "iris:is_block_entity";
    /**
     * One shared instance; it reads the static delegate at call time, so it only works while begin
     * is in effect.
     */
    private static final MultiBufferSource WRAPPED_BUFFER_SOURCE = ChuteIrisBufferSource::getBuffer;

    private static MultiBufferSource delegate;
    /**
     * A one-entry cache: repeated requests for the same render type reuse the wrapped type instead
     * of wrapping it again. It survives across begin and end.
     */
    private static RenderType cachedRenderType;
    private static RenderType cachedWrappedRenderType;

    private ChuteIrisBufferSource() {
    }

    public static MultiBufferSource begin(BlockState state, MultiBufferSource bufferSource) {
        if (!(bufferSource instanceof Groupable)) {
            return bufferSource;
        }

        Object2IntMap<BlockState> blockStateIds = WorldRenderingSettings.INSTANCE.getBlockStateIds();
        if (blockStateIds == null) {
            return bufferSource;
        }

        // Block states missing from the map get id -1.
        CapturedRenderingState.INSTANCE.setCurrentBlockEntity(blockStateIds.getOrDefault(state, -1));
        delegate = bufferSource;
        return WRAPPED_BUFFER_SOURCE;
    }

    public static void end() {
        // No delegate means begin returned the original source, so there is nothing to reset.
        if (delegate == null) {
            return;
        }

        // Resets the id to 0 once the block entity's drawing is done.
        CapturedRenderingState.INSTANCE.setCurrentBlockEntity(0);
        delegate = null;
    }

    private static VertexConsumer getBuffer(RenderType renderType) {
        if (cachedRenderType != renderType) {
            cachedRenderType = renderType;
            cachedWrappedRenderType = OuterWrappedRenderType.wrapExactlyOnce(
                    BLOCK_ENTITY_RENDER_TYPE,
                    renderType,
                    BlockEntityRenderStateShard.INSTANCE);
        }

        // Uses the delegate set by begin, so it is only valid between begin and end.
        return delegate.getBuffer(cachedWrappedRenderType);
    }
}
