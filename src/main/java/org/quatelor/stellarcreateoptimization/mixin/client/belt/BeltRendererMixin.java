/*
 * Routes Create's belt rendering through the mod's belt caches and one shared item context. The
 * whole renderSafe runs inside a geometry frame opened by BeltGeometryRenderContext.begin and
 * closed in a finally block. Inside that frame, the Flywheel visualization check is widened so
 * that a culled or prepared body skips Create's body code. The two renderInto calls go to the
 * static and dynamic body paths while the body is active, and finishBody runs just before
 * renderItems. renderItems gets its own begin/end on the static stellar$ITEMS context. Each
 * renderItem is gated at its head, and its frustum test, light lookup, fake shadow, stack copy
 * count, model lookup and model draw are each offered to the context or a cache before Create's
 * call runs.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.belt;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltRenderer;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCompatibility;
import org.quatelor.stellarcreateoptimization.client.belt.BeltFarItemRenderer;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderContext;
import org.quatelor.stellarcreateoptimization.client.belt.BeltItemModelLookupCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltItemRenderContext;
import org.quatelor.stellarcreateoptimization.client.belt.BeltShadowCullCache;

/**
 * Entry of the belt body and belt item jobs. renderSafe opens the belt geometry frame, the body
 * goes through the prepared record or the VBO/instance paths, and each item through the LOD,
 * cull, light, shadow and far-model hooks of BeltItemRenderContext.
 */
@Mixin(value = BeltRenderer.class, remap = false)
public abstract class BeltRendererMixin {
    /**
     * Kept as constants because several injectors below target the same two methods, so a change
     * in Create's signatures is made in one place.
     */
    private static final String RENDER_SAFE = "renderSafe(Lcom/simibubi/create/content/kinetics/belt/BeltBlockEntity;F"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V";
    private static final String RENDER_ITEMS = "renderItems(Lcom/simibubi/create/content/kinetics/belt/BeltBlockEntity;F"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V";
    /**
     * renderSafe has two renderInto calls. Ordinal 0 is taken as the belt part and ordinal 1 as
     * the pulley, and allow = 1 on each wrapper keeps the match to a single call site.
     */
    private static final String RENDER_INTO =
            "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lcom/mojang/blaze3d/vertex/VertexConsumer;)V";

    /**
     * Renderers run on the render thread only, and each begin/end pair keeps its own frame.
     */
    @Unique private static final BeltItemRenderContext stellar$ITEMS = new BeltItemRenderContext();

    /**
     * Wraps the whole of renderSafe so the frame is open for every hook placed inside it. With
     * require = 1, a missing target fails the mixin rather than leaving those hooks without a
     * frame.
     */
    @WrapMethod(method = RENDER_SAFE, require = 1)
    private void stellar$scopeBelt(BeltBlockEntity belt, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay, Operation<Void> original) {
        // A belt beyond both shader-shadow distances is dropped from the shadow pass entirely.
        if (BeltGeometryRenderBatch.isShadowPass() && BeltShadowCullCache.shouldCullCompletely(belt)) {
            // This return comes before begin, so no frame is opened and neither body nor items are
            // drawn for this belt in the pass.
            return;
        }
        // begin must precede the original call, because shouldSkipBody, isBodyActive and
        // finishBody all read this belt's frame.
        BeltGeometryRenderContext.begin(belt);
        try {
            original.call(belt, partialTicks, poseStack, buffers, light, overlay);
        } finally {
            // end runs in finally, so a throw inside Create's render does not leave the frame open
            // for the next belt.
            BeltGeometryRenderContext.end();
        }
    }

    /**
     * True skips Create's body code: the body is culled from this shadow pass, or the prepared
     * record has drawn body and pulley.
     */
    @WrapOperation(method = RENDER_SAFE, at = @At(value = "INVOKE",
            target = "Ldev/engine_room/flywheel/api/visualization/VisualizationManager;supportsVisualization("
                    + "Lnet/minecraft/world/level/LevelAccessor;)Z"), require = 1, allow = 1)
    private boolean stellar$renderPreparedBody(LevelAccessor level, Operation<Boolean> original,
            @Local(argsOnly = true) BeltBlockEntity belt, @Local(argsOnly = true) PoseStack poseStack,
            @Local(argsOnly = true) MultiBufferSource buffers, @Local(argsOnly = true, ordinal = 0) int light) {
        // The order of the || terms matters. When Flywheel supports visualization, Create's true
        // stands and neither cache path is tried. shouldSkipBody comes before renderPreparedBody,
        // so a culled body is never prepared or drawn.
        return original.call(level) || BeltGeometryRenderContext.shouldSkipBody()
                || BeltBodyVboCompatibility.renderPreparedBody(belt, poseStack, buffers, light);
    }

    @WrapOperation(method = RENDER_SAFE, at = @At(value = "INVOKE", target = RENDER_INTO, ordinal = 0),
            require = 1, allow = 1)
    private void stellar$renderBeltPart(SuperByteBuffer buffer, PoseStack poseStack, VertexConsumer consumer,
            Operation<Void> original) {
        // Outside an active body phase the buffer goes to Create unchanged. Inside it, render
        // either takes the buffer, or returns false and Create's own draw runs.
        if (!BeltGeometryRenderContext.isBodyActive() || !BeltBodyVboCompatibility.render(buffer, poseStack, consumer)) {
            original.call(buffer, poseStack, consumer);
        }
    }

    @WrapOperation(method = RENDER_SAFE, at = @At(value = "INVOKE", target = RENDER_INTO, ordinal = 1),
            require = 1, allow = 1)
    private void stellar$renderPulley(SuperByteBuffer buffer, PoseStack poseStack, VertexConsumer consumer,
            Operation<Void> original) {
        // The pulley uses renderDynamic instead of render, with the same fallback rule as the belt
        // part above.
        if (!BeltGeometryRenderContext.isBodyActive()
                || !BeltBodyVboCompatibility.renderDynamic(buffer, poseStack, consumer)) {
            original.call(buffer, poseStack, consumer);
        }
    }

    /**
     * Item geometry must not be taken for body geometry by the body paths.
     */
    @Inject(method = RENDER_SAFE, at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/kinetics/belt/BeltRenderer;" + RENDER_ITEMS), require = 1)
    private void stellar$finishBody(CallbackInfo ci) {
        // This is injected just before the renderItems call, so any renderInto reached while
        // drawing items falls outside the body phase.
        BeltGeometryRenderContext.finishBody();
    }

    @WrapMethod(method = RENDER_ITEMS, require = 1)
    private void stellar$scopeItems(BeltBlockEntity belt, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay, Operation<Void> original) {
        // begin always opens a frame, so end runs even when the whole belt's items are skipped.
        try {
            // begin returning true skips all of this belt's items for the frame. False lets
            // Create's renderItems run with the item frame open.
            if (!stellar$ITEMS.begin(belt)) {
                original.call(belt, partialTicks, poseStack, buffers, light, overlay);
            }
        } finally {
            // end runs on both branches and after a throw, keeping begin and end paired on the
            // shared context.
            stellar$ITEMS.end();
        }
    }

    @Inject(method = "renderItem", at = @At("HEAD"), cancellable = true, require = 1)
    private void stellar$prepareItem(CallbackInfo ci, @Local(argsOnly = true) BeltBlockEntity belt,
            @Local(argsOnly = true) float partialTicks, @Local(argsOnly = true) TransportedItemStack transported) {
        // False from prepareItem cancels only this item's renderItem call. The belt's other items
        // are still offered one by one.
        if (!stellar$ITEMS.prepareItem(belt, partialTicks, transported)) {
            ci.cancel();
        }
    }

    @Inject(method = "renderItem", at = @At("RETURN"), require = 1)
    private void stellar$finishItem(CallbackInfo ci) {
        // Paired with prepareItem at the head, and injected at the normal returns of renderItem.
        stellar$ITEMS.finishItem();
    }

    @WrapOperation(method = "renderItem", at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/kinetics/belt/BeltRenderer;shouldCullItem("
                    + "Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/Level;)Z"), require = 1)
    private boolean stellar$skipKnownVisibleCull(BeltRenderer renderer, Vec3 itemPosition, Level level,
            Operation<Boolean> original) {
        // When the context already knows the item is visible, the method returns false ("do not
        // cull") without running Create's test. Otherwise shouldCullItem decides as before.
        return !stellar$ITEMS.canSkipItemFrustumTest() && original.call(renderer, itemPosition, level);
    }

    /**
     * Items of one belt segment share the light sampled for it this frame.
     */
    @WrapOperation(method = "renderItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;getLightColor("
                    + "Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;)I"), require = 1)
    private int stellar$shareItemLight(BlockAndTintGetter level, BlockPos position, Operation<Integer> original) {
        int cached = stellar$ITEMS.cachedLight(level, position);
        // cachedLight gives either a stored light value or one of two markers. A stored value is
        // returned without sampling the level.
        if (cached != BeltItemRenderContext.LIGHT_CACHE_MISS && cached != BeltItemRenderContext.LIGHT_CACHE_BYPASS) {
            return cached;
        }
        int light = original.call(level, position);
        // On LIGHT_CACHE_MISS the sampled light is stored for the next item at that position. On
        // LIGHT_CACHE_BYPASS it is used once and not stored.
        if (cached == BeltItemRenderContext.LIGHT_CACHE_MISS) {
            stellar$ITEMS.cacheLight(level, position, light);
        }
        return light;
    }

    @WrapOperation(method = "renderItem", at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/foundation/render/ShadowRenderHelper;renderShadow("
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;FF)V"),
            require = 1)
    private void stellar$batchFakeShadow(PoseStack poseStack, MultiBufferSource buffers, float opacity, float radius,
            Operation<Void> original) {
        // True means the context has taken the shadow, so Create's renderShadow is skipped for
        // this item.
        if (!stellar$ITEMS.handleFakeShadow(poseStack, buffers, opacity, radius)) {
            original.call(poseStack, buffers, opacity, radius);
        }
    }

    /**
     * The copy count is log2(stack size) / 2; a zero log2 leaves one copy.
     */
    @WrapOperation(method = "renderItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/util/Mth;log2(I)I"), require = 1)
    private int stellar$limitStackCopies(int value, Operation<Integer> original) {
        // For a 64-item stack, log2 gives 6, so 3 copies. When copies are disabled, 0 is returned
        // instead, which leaves a single copy.
        return stellar$ITEMS.shouldRenderStackCopies() ? original.call(value) : 0;
    }

    @WrapOperation(method = "renderItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;getModel(Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;I)"
                    + "Lnet/minecraft/client/resources/model/BakedModel;"), require = 1)
    private BakedModel stellar$lookUpItemModel(ItemRenderer renderer, ItemStack stack, Level level, LivingEntity entity,
            int seed, Operation<BakedModel> original) {
        // The lookup key is the stack alone. On a hit, ItemRenderer.getModel is not called, and
        // level, entity and seed play no part.
        BakedModel cached = BeltItemModelLookupCache.get(stack);
        if (cached != null) {
            return cached;
        }
        BakedModel model = original.call(renderer, stack, level, entity, seed);
        // Stacks that canCache rejects go through getModel on every render.
        if (BeltItemModelLookupCache.canCache(stack)) {
            BeltItemModelLookupCache.put(stack, model);
        }
        return model;
    }

    @WrapOperation(method = "renderItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;render(Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V"),
            require = 1)
    private void stellar$renderItemModel(ItemRenderer renderer, ItemStack stack, ItemDisplayContext context,
            boolean leftHand, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay, BakedModel model,
            Operation<Void> original) {
        // A distant simple item is one cached quad. No belt item vertex scope is opened: nothing
        // joins the direct item-quad write (see the README's "Left out").
        if (!BeltFarItemRenderer.render(stack, poseStack, buffers, light, overlay, model,
                stellar$ITEMS.shouldUseFarStaticModel())) {
            // The fallback hands Create the same model that was passed in, which may be the cached
            // one from the lookup above.
            original.call(renderer, stack, context, leftHand, poseStack, buffers, light, overlay, model);
        }
    }
}
