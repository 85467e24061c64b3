/*
 * Swaps the captured block-entity and item IDs for one chute item draw and returns a buffer source
 * that routes every render type through the block-entity render-type wrapper. begin saves the
 * previous IDs in static fields, sets new ones and stores the caller's source as delegate. end
 * writes the saved IDs back and clears delegate. All state is static, so each begin must be
 * followed by its end before the next begin.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.irisshaders.batchedentityrendering.impl.Groupable;
import net.irisshaders.iris.layer.BlockEntityRenderStateShard;
import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.level.block.state.BlockState;

/** Iris buffer-source wrapper that tags chute item geometry with block-entity and item IDs. */
public final class ChuteIrisBufferSource {
    private static final String BLOCK_ENTITY_RENDER_TYPE = "iris:is_block_entity";
    /**
     * One method-reference instance, so begin always returns the same object and getBuffer reads
     * delegate only when it is called.
     */
    private static final MultiBufferSource WRAPPED_BUFFER_SOURCE = ChuteIrisBufferSource::getBuffer;

    private static MultiBufferSource delegate;
    /**
     * Single-entry cache: the last raw render type and its wrapped form; a different type replaces
     * both.
     */
    private static RenderType cachedRenderType;
    private static RenderType cachedWrappedRenderType;
    /**
     * Captured by begin and written back by end.
     */
    private static int previousBlockEntity;
    private static int previousItem;

    private ChuteIrisBufferSource() {
    }

    public static MultiBufferSource begin(final ItemStack stack, final BlockState state,
                                          final MultiBufferSource bufferSource) {
        // Non-Groupable sources are returned as is, with IDs untouched and delegate left unset.
        if (!(bufferSource instanceof Groupable)) {
            return bufferSource;
        }
        final Object2IntMap<BlockState> blockStateIds = WorldRenderingSettings.INSTANCE.getBlockStateIds();
        // A null table ends begin before any captured state changes.
        if (blockStateIds == null || WorldRenderingSettings.INSTANCE.getItemIds() == null) {
            return bufferSource;
        }

        final CapturedRenderingState renderingState = CapturedRenderingState.INSTANCE;
        previousBlockEntity = renderingState.getCurrentRenderedBlockEntity();
        previousItem = renderingState.getCurrentRenderedItem();
        // Unmapped states give -1; the BlockItem branch below then overwrites this with 1.
        renderingState.setCurrentBlockEntity(blockStateIds.getOrDefault(state, -1));
        // Block items other than solid buckets take their item ID from the block's default state
        // in the block-state table (0 if absent); other items are looked up by registry key in the
        // item table.
        if (stack.getItem() instanceof BlockItem blockItem && !(stack.getItem() instanceof SolidBucketItem)) {
            renderingState.setCurrentBlockEntity(1);
            renderingState.setCurrentRenderedItem(blockStateIds.getOrDefault(blockItem.getBlock().defaultBlockState(), 0));
        } else {
            final ResourceLocation itemKey = BuiltInRegistries.ITEM.getKey(stack.getItem());
            renderingState.setCurrentRenderedItem(WorldRenderingSettings.INSTANCE.getItemIds()
                .applyAsInt(new NamespacedId(itemKey.getNamespace(), itemKey.getPath())));
        }

        // Set only after every captured value changed, so end restores only when begin reached
        // this point.
        delegate = bufferSource;
        return WRAPPED_BUFFER_SOURCE;
    }

    public static void end() {
        if (delegate == null) {
            return;
        }
        CapturedRenderingState.INSTANCE.setCurrentRenderedItem(previousItem);
        CapturedRenderingState.INSTANCE.setCurrentBlockEntity(previousBlockEntity);
        previousBlockEntity = 0;
        previousItem = 0;
        delegate = null;
    }

    private static VertexConsumer getBuffer(final RenderType renderType) {
        // Reference comparison: repeated calls with the same type reuse the wrapped type without
        // calling wrapExactlyOnce again.
        if (cachedRenderType != renderType) {
            cachedRenderType = renderType;
            cachedWrappedRenderType = OuterWrappedRenderType.wrapExactlyOnce(
                BLOCK_ENTITY_RENDER_TYPE, renderType, BlockEntityRenderStateShard.INSTANCE);
        }
        return delegate.getBuffer(cachedWrappedRenderType);
    }
}
