/*
 * While a chute item renders into an Iris batched (Groupable) buffer source, sets Iris' captured
 * block entity and item ids from the shader pack's maps. It then returns a static buffer source
 * that wraps each render type as a block entity type before delegating. begin saves the previous
 * captured ids and the delegate, and end restores them and clears the delegate. Only one delegate
 * and one saved pair are held, so calls must be paired and not nested. end does nothing while no
 * delegate is set.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Marks Create chute items as block entities for Iris while they render, wrapping each render
 * type exactly once.
 */
public final class ChuteOculusBufferSource {
    private static final String BLOCK_ENTITY_RENDER_TYPE = "iris:is_block_entity";
    /**
     * One shared instance; it depends on delegate and so only works between begin and end.
     */
    private static final MultiBufferSource WRAPPED_BUFFER_SOURCE = ChuteOculusBufferSource::getBuffer;

    private static MultiBufferSource delegate;
    /**
     * One-entry cache keyed by identity: the wrapped type is rebuilt only when a different render
     * type arrives, so alternating two types rewraps on every call.
     */
    private static RenderType cachedRenderType;
    private static RenderType cachedWrappedRenderType;
    private static int previousBlockEntity;
    private static int previousItem;

    private ChuteOculusBufferSource() {}

    public static MultiBufferSource begin(ItemStack stack, BlockState chuteState,
                                          MultiBufferSource source) {
        // Non-batched sources and shader packs without id maps get the source back untouched, and
        // no state is saved.
        if (!(source instanceof Groupable)) return source;

        Object2IntMap<BlockState> blockStateIds = WorldRenderingSettings.INSTANCE.getBlockStateIds();
        if (blockStateIds == null || WorldRenderingSettings.INSTANCE.getItemIds() == null) return source;

        CapturedRenderingState renderingState = CapturedRenderingState.INSTANCE;
        previousBlockEntity = renderingState.getCurrentRenderedBlockEntity();
        previousItem = renderingState.getCurrentRenderedItem();

        // The chute state's id, or -1 when the pack does not map it.
        renderingState.setCurrentBlockEntity(blockStateIds.getOrDefault(chuteState, -1));
        // For block items other than solid buckets, the block entity id is overwritten with 1 and
        // the item id comes from the block state map, defaulting to 0.
        if (stack.m_41720_() instanceof BlockItem blockItem
            && !(stack.m_41720_() instanceof SolidBucketItem)) {
            // Block items report their block's default state as the rendered item.
            renderingState.setCurrentBlockEntity(1);
            renderingState.setCurrentRenderedItem(blockStateIds.getOrDefault(
                blockItem.m_40614_().m_49966_(), 0));
        } else {
            // Other items are looked up by registry key in the pack's item id map.
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            renderingState.setCurrentRenderedItem(WorldRenderingSettings.INSTANCE.getItemIds()
                .applyAsInt(new NamespacedId(itemId.m_135827_(), itemId.m_135815_())));
        }

        delegate = source;
        return WRAPPED_BUFFER_SOURCE;
    }

    public static void end() {
        if (delegate == null) return;
        CapturedRenderingState.INSTANCE.setCurrentRenderedItem(previousItem);
        CapturedRenderingState.INSTANCE.setCurrentBlockEntity(previousBlockEntity);
        // Clears the saved ids so a later begin starts fresh.
        previousBlockEntity = 0;
        previousItem = 0;
        delegate = null;
    }

    private static VertexConsumer getBuffer(RenderType renderType) {
        if (cachedRenderType != renderType) {
            cachedRenderType = renderType;
            cachedWrappedRenderType = OuterWrappedRenderType.wrapExactlyOnce(
                BLOCK_ENTITY_RENDER_TYPE, renderType, BlockEntityRenderStateShard.INSTANCE);
        }
        return delegate.m_6299_(cachedWrappedRenderType);
    }
}
