/*
 * Draws a distant, simple item stack as one flat quad textured with its model's particle sprite
 * and tinted with its item colour. render returns false when nothing was drawn: Flerovium is
 * loaded, the stack is not far-static, the stack has foil, components or is a package, or the
 * model is custom, 3D or block-lit. Built quads are cached per item, baked model and tint. An
 * empty result is cached too, so rejected combinations are not rebuilt. The quad is written
 * through the Sodium writer when Sodium is present, falling back to putBulkData when that writer
 * is skipped or declines.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.logistics.box.PackageItem;

import dev.engine_room.flywheel.lib.util.RendererReloadCache;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.quatelor.stellarcreateoptimization.client.chute.ChuteSodiumVertexWriter;

/** Renders simple distant items as one flat quad textured with the model's particle sprite. */
public final class BeltFarItemRenderer {
    /**
     * Both mod checks run once, at class initialisation.
     */
    private static final boolean SODIUM_LOADED = ModList.get().isLoaded("sodium");
    private static final boolean FLEROVIUM_LOADED = ModList.get().isLoaded("flerovium");

    private static final RenderType RENDER_TYPE =
            RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);
    private static final RendererReloadCache<ModelKey, Optional<FarItemModel>> MODELS =
            new RendererReloadCache<>(BeltFarItemRenderer::buildModel);

    private BeltFarItemRenderer() {
    }

    public static boolean render(ItemStack stack, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay,
            BakedModel bakedModel, boolean farStatic) {
        // Cheap per-stack checks run before the cache lookup; buildModel repeats the model checks
        // because cached entries are keyed only by item, model and colour.
        if (FLEROVIUM_LOADED || !farStatic || !hasStableFeatures(stack)
                || bakedModel.isCustomRenderer() || bakedModel.isGui3d()
                || bakedModel.usesBlockLight()) {
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Tint index 0 gives the layer colour; -1 means there is no colour handler and is replaced
        // by white, and only the RGB bits are used later.
        int itemColor = minecraft.getItemColors().getColor(stack, 0);
        if (itemColor == -1) {
            itemColor = 0xFFFFFF;
        }
        // The colour is part of the key, so tinted variants of one item and model get separate
        // quads.
        Optional<FarItemModel> cached = MODELS.get(new ModelKey(stack.getItem(), bakedModel, itemColor));
        if (cached.isEmpty()) {
            return false;
        }

        FarItemModel model = cached.get();
        VertexConsumer consumer = bufferSource.getBuffer(RENDER_TYPE);
        // The Sodium writer is tried only when Sodium is loaded; if it returns false, the vanilla
        // path below draws the quad instead.
        if (!SODIUM_LOADED || !ChuteSodiumVertexWriter.write(consumer, poseStack.last(), model.quad(),
                model.color(), packedLight, packedOverlay)) {
            // Unpacks RGB into 0 to 1 floats, for example 0xFF8000 gives 1.0, about 0.502 and 0.0,
            // with alpha fixed at 1.
            float red = ((model.color() >> 16) & 0xFF) / 255.0f;
            float green = ((model.color() >> 8) & 0xFF) / 255.0f;
            float blue = (model.color() & 0xFF) / 255.0f;
            consumer.putBulkData(poseStack.last(), model.quad(), red, green, blue, 1.0f,
                    packedLight, packedOverlay);
        }
        return true;
    }

    private static boolean hasStableFeatures(ItemStack stack) {
        // A non-empty components patch means per-stack data that could change the look, so only
        // default stacks qualify.
        return !stack.isEmpty() && !stack.hasFoil() && stack.isComponentsPatchEmpty()
                && !(stack.getItem() instanceof PackageItem);
    }

    private static Optional<FarItemModel> buildModel(ModelKey key) {
        Minecraft minecraft = Minecraft.getInstance();
        // A fresh stack of the bare item is used so the override check sees the item's default
        // model, not the stack's.
        ItemStack stack = new ItemStack(key.item());
        BakedModel baseModel = minecraft.getItemRenderer().getItemModelShaper().getItemModel(stack);
        // Items whose base model has overrides are not reduced to a static quad.
        if (!baseModel.getOverrides().getOverrides().isEmpty()
                || key.bakedModel().isCustomRenderer() || key.bakedModel().isGui3d()
                || key.bakedModel().usesBlockLight()) {
            return Optional.empty();
        }

        // Only single-pass models are represented by one quad.
        List<BakedModel> passes = key.bakedModel().getRenderPasses(stack, false);
        if (passes.size() != 1) {
            return Optional.empty();
        }

        // The whole item is represented by the particle sprite, not by its layered textures.
        TextureAtlasSprite sprite = key.bakedModel().getParticleIcon(ModelData.EMPTY);
        return Optional.of(new FarItemModel(createQuad(sprite), key.color()));
    }

    private static BakedQuad createQuad(TextureAtlasSprite sprite) {
        // 4 vertices of 8 ints each make 32; each vertex fills position, colour and UV, while the
        // last two ints (light and normal) stay zero.
        int[] vertices = new int[32];
        // A unit square centred on the origin in the z=0 plane, corners going clockwise from
        // top-left, with U0/V0 at the top-left and U1/V1 at the bottom-right.
        vertex(vertices, 0, -0.5f, 0.5f, 0.0f, sprite.getU0(), sprite.getV0());
        vertex(vertices, 1, 0.5f, 0.5f, 0.0f, sprite.getU1(), sprite.getV0());
        vertex(vertices, 2, 0.5f, -0.5f, 0.0f, sprite.getU1(), sprite.getV1());
        vertex(vertices, 3, -0.5f, -0.5f, 0.0f, sprite.getU0(), sprite.getV1());
        // Tint index -1 means no per-quad tint here; the cached colour is applied at draw time
        // instead.
        return new BakedQuad(vertices, -1, Direction.NORTH, sprite, true, false);
    }

    private static void vertex(int[] data, int vertex, float x, float y, float z,
            float u, float v) {
        int offset = vertex * 8;
        data[offset] = Float.floatToRawIntBits(x);
        data[offset + 1] = Float.floatToRawIntBits(y);
        data[offset + 2] = Float.floatToRawIntBits(z);
        // Opaque white vertex colour, so only the colour passed when drawing changes the result.
        data[offset + 3] = 0xFFFFFFFF;
        data[offset + 4] = Float.floatToRawIntBits(u);
        data[offset + 5] = Float.floatToRawIntBits(v);
    }

    /**
     * Record equality combines all three fields, so any difference in item, model instance or
     * colour makes a separate cache entry.
     */
    private record ModelKey(Item item, BakedModel bakedModel, int color) {
    }

    private record FarItemModel(BakedQuad quad, int color) {
    }
}
