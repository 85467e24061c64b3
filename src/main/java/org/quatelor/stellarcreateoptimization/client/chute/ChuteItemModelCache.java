/*
 * Captures a static item render into Flywheel models and caches the result per item, as either a
 * detailed/far model pair or a failure reason. `get` first rejects stacks and models whose look
 * can vary: foil, non-default component data (packages excepted), model overrides, custom
 * renderers, or no render passes. Those failures are cached per item. Otherwise it asks a reload
 * cache keyed on item plus baked model, whose builder renders the stack once into a collecting
 * buffer source and copies each render type's vertices into native-memory quad meshes. Flat items
 * also get a two-quad crossed billboard as the far model. `onModelsReloaded` empties both caches
 * and bumps a generation counter callers can compare.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.content.logistics.box.PackageItem;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.material.Materials;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;
import dev.engine_room.flywheel.lib.model.ModelUtil;
import dev.engine_room.flywheel.lib.model.SimpleModel;
import dev.engine_room.flywheel.lib.model.SimpleQuadMesh;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;
import dev.engine_room.flywheel.lib.vertex.FullVertexView;
import dev.engine_room.flywheel.lib.vertex.NoOverlayVertexView;
import dev.engine_room.flywheel.lib.vertex.VertexView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;

/**
 * Interns deliberately narrow item renders as a detailed model plus a lower-LOD model.
 */
public final class ChuteItemModelCache {
    /**
     * Starting byte capacity of each per-render-type capture buffer.
     */
    private static final int INITIAL_BUFFER_SIZE = 256;
    /**
     * Two quads of four vertices each make up the far billboard.
     */
    private static final int FAR_MODEL_VERTEX_COUNT = 8;
    /**
     * Culling is off so each single-sided billboard quad shows from both sides.
     */
    private static final Material FAR_ITEM_MATERIAL = SimpleMaterial.builderOf(Materials.CUTOUT_BLOCK)
            .backfaceCulling(false).build();
    /**
     * Built results keyed by item and resolved baked model; on a miss the cache calls buildModel,
     * and failures from building are stored like successes.
     */
    private static final RendererReloadCache<ModelKey, ModelLookup> MODELS =
            new RendererReloadCache<>(ChuteItemModelCache::buildModel);

    /** Per-item lookup results, including cached failures. */
    private static final Map<Item, ModelLookup> STABLE_ITEM_MODELS = new ConcurrentHashMap<>();

    /**
     * Volatile so readers on other threads see each increment made by onModelsReloaded.
     */
    private static volatile int modelGeneration;

    private ChuteItemModelCache() {
    }

    /**
     * Stack checks run on every call, before any cache read, because foil and component data
     * belong to the stack, not the item; only item-level results are cached.
     */
    public static ModelLookup get(ItemStack stack, Level level) {
        var failure = getStackFailure(stack);
        if (failure != FailureReason.NONE) {
            return ModelLookup.failure(failure);
        }

        Item item = stack.getItem();
        var cached = STABLE_ITEM_MODELS.get(item);
        if (cached != null) {
            return cached;
        }

        // Double-checked under the class lock, which onModelsReloaded also holds, so an item is
        // resolved once and a reload cannot interleave with filling the map.
        synchronized (ChuteItemModelCache.class) {
            cached = STABLE_ITEM_MODELS.get(item);
            if (cached != null) {
                return cached;
            }

            ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();
            BakedModel itemModel = itemRenderer.getItemModelShaper().getItemModel(stack);
            // Checked on the unresolved model: with overrides, the drawn model can change per
            // stack, which a per-item entry cannot follow.
            if (!itemModel.getOverrides().getOverrides().isEmpty()) {
                return cacheFailure(item, FailureReason.DYNAMIC_OVERRIDES);
            }

            // Resolves the model actually drawn for this stack in this level, with seed 0.
            BakedModel bakedModel = itemRenderer.getModel(stack, level, null, 0);
            failure = getModelFailure(stack, bakedModel);
            if (failure != FailureReason.NONE) {
                return cacheFailure(item, failure);
            }

            var key = new ModelKey(item, bakedModel);
            // May trigger buildModel, which performs a full item render while the lock is held.
            ModelLookup result = MODELS.get(key);
            STABLE_ITEM_MODELS.put(item, result);
            return result;
        }
    }

    public static int generation() {
        return modelGeneration;
    }

    /**
     * Both caches are cleared, so the next get rebuilds against the new baked models.
     */
    static synchronized void onModelsReloaded() {
        STABLE_ITEM_MODELS.clear();
        MODELS.clear();
        modelGeneration++;
    }

    /**
     * Boolean form of the same rules getStackFailure applies.
     */
    static boolean hasStableRenderFeatures(ItemStack stack) {
        return !stack.isEmpty() && !stack.hasFoil()
                && (PackageItem.isPackage(stack) || stack.isComponentsPatchEmpty());
    }

    private static FailureReason getStackFailure(ItemStack stack) {
        if (stack.isEmpty()) {
            return FailureReason.EMPTY_STACK;
        }
        if (stack.hasFoil()) {
            return FailureReason.FOIL;
        }
        // Package stacks pass whatever their component data; any other stack with a non-default
        // component patch fails.
        if (!PackageItem.isPackage(stack) && !stack.isComponentsPatchEmpty()) {
            return FailureReason.DYNAMIC_STACK_DATA;
        }
        return FailureReason.NONE;
    }

    private static FailureReason getModelFailure(ItemStack stack, BakedModel bakedModel) {
        if (bakedModel.isCustomRenderer()) {
            return FailureReason.CUSTOM_RENDERER;
        }
        return bakedModel.getRenderPasses(stack, false).isEmpty()
                ? FailureReason.NO_RENDER_PASSES : FailureReason.NONE;
    }

    /**
     * Renders a fresh default stack of the item, so stack-specific data never reaches the cached
     * model; translucent output is allowed only for packages.
     */
    private static ModelLookup buildModel(ModelKey key) {
        var stack = new ItemStack(key.item);
        var buffers = new CollectingBufferSource(key.item instanceof PackageItem);
        try {
            // Identity pose, full-bright light and no overlay bake neutral values into the
            // vertices.
            Minecraft.getInstance().getItemRenderer().render(stack, ItemDisplayContext.FIXED, false,
                    new PoseStack(), buffers, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, key.bakedModel);

            var detailed = buffers.buildModel(key);
            if (detailed.isEmpty()) {
                throw UnsupportedRenderPathException.EMPTY_GEOMETRY;
            }
            Model detailedModel = detailed.get();

            // Packages, GUI-3D models and block-lit models reuse the detailed model at distance;
            // only flat items get the billboard.
            boolean reuseDetailedModel = key.item instanceof PackageItem
                    || key.bakedModel.isGui3d()
                    || key.bakedModel.usesBlockLight();
            Model farModel = reuseDetailedModel
                    ? detailedModel
                    : buildFarModel(key, stack);
            ChuteRenderDiagnostics.recordModelBuilt();
            return ModelLookup.success(new ItemModels(detailedModel, farModel));
        } catch (UnsupportedRenderPathException exception) {
            // Frees any buffers not yet built; if CollectingBufferSource.buildModel already ran,
            // discard returns at once because that method releases its own buffers.
            buffers.discard();
            return ModelLookup.failure(exception.reason);
        } catch (RuntimeException exception) {
            buffers.discard();
            // Any other runtime failure is logged and becomes CAPTURE_FAILED, which is then cached
            // like any other result.
            StellarCreateOptimization.LOGGER.warn("Failed to bake static chute item model for {}", key.item, exception);
            return ModelLookup.failure(FailureReason.CAPTURE_FAILED);
        }
    }

    private static ModelLookup cacheFailure(Item item, FailureReason failure) {
        var result = ModelLookup.failure(failure);
        STABLE_ITEM_MODELS.put(item, result);
        return result;
    }

    /**
     * Tint -1 from the item colors means no tint, so it becomes white; the tint comes from tint
     * layer 0 only.
     */
    private static Model buildFarModel(ModelKey key, ItemStack stack) {
        Minecraft minecraft = Minecraft.getInstance();
        TextureAtlasSprite sprite = key.bakedModel.getParticleIcon(ModelData.EMPTY);
        int tint = minecraft.getItemColors().getColor(stack, 0);
        if (tint == -1) {
            tint = 0xFFFFFF;
        }

        // 288 bytes is 36 bytes for each of the eight vertices.
        MemoryBlock memory = MemoryBlock.mallocTracked(288L);
        var vertices = new FullVertexView();
        vertices.ptr(memory.ptr());
        vertices.vertexCount(FAR_MODEL_VERTEX_COUNT);
        // The view owns the block, so the memory lives as long as the mesh built on it.
        vertices.nativeMemoryOwner(memory);

        quad(vertices, 0, sprite, tint, false);
        quad(vertices, 4, sprite, tint, true);

        var mesh = new SimpleQuadMesh(vertices, "far chute item " + key.item);
        return new SimpleModel(List.of(new Model.ConfiguredMesh(FAR_ITEM_MATERIAL, mesh)));
    }

    /**
     * The plain quad lies at z=0 from x=-0.5 to 0.5 with normal +Z; the diagonal one lies at x=0
     * from z=0.5 to -0.5 with normal +X, so together they form a cross spanning y=-0.5 to 0.5.
     */
    private static void quad(FullVertexView vertices, int index, TextureAtlasSprite sprite, int tint,
            boolean diagonal) {
        float x0 = diagonal ? 0 : -0.5F;
        float z0 = diagonal ? 0.5F : 0;
        float x1 = diagonal ? 0 : 0.5F;
        float z1 = diagonal ? -0.5F : 0;
        float nx = diagonal ? 1 : 0;
        float nz = diagonal ? 0 : 1;
        // Bottom vertices take V1 and top vertices V0, so the sprite appears upright.
        vertex(vertices, index, x0, -0.5F, z0, sprite.getU0(), sprite.getV1(), tint, nx, nz);
        vertex(vertices, index + 1, x1, -0.5F, z1, sprite.getU1(), sprite.getV1(), tint, nx, nz);
        vertex(vertices, index + 2, x1, 0.5F, z1, sprite.getU1(), sprite.getV0(), tint, nx, nz);
        vertex(vertices, index + 3, x0, 0.5F, z0, sprite.getU0(), sprite.getV0(), tint, nx, nz);
    }

    private static void vertex(FullVertexView vertices, int index, float x, float y, float z,
            float u, float v, int color, float nx, float nz) {
        vertices.x(index, x);
        vertices.y(index, y);
        vertices.z(index, z);
        // Channels are unpacked from 0xRRGGBB, e.g. 0xFF8000 gives r=1.0, g=128/255≈0.502, b=0.
        vertices.r(index, ((color >> 16) & 0xFF) / 255f);
        vertices.g(index, ((color >> 8) & 0xFF) / 255f);
        vertices.b(index, (color & 0xFF) / 255f);
        vertices.a(index, 1);
        vertices.u(index, u);
        vertices.v(index, v);
        vertices.overlay(index, OverlayTexture.NO_OVERLAY);
        vertices.light(index, LightTexture.FULL_BRIGHT);
        vertices.normalX(index, nx);
        vertices.normalY(index, 0);
        vertices.normalZ(index, nz);
    }

    /**
     * The vertex bytes are copied verbatim, so the view type must match the source layout exactly;
     * a format that passes classify with extra trailing elements still fails the stride check.
     */
    private static VertexView copyVertices(MeshData meshData) {
        MeshData.DrawState drawState = meshData.drawState();
        VertexFormat format = drawState.format();
        VertexView target = switch (ChuteItemVertexFormat.classify(format)) {
            case FULL -> new FullVertexView();
            case NO_OVERLAY -> new NoOverlayVertexView();
            case UNSUPPORTED -> throw UnsupportedRenderPathException.UNSUPPORTED_VERTEX_FORMAT;
        };

        int vertexCount = drawState.vertexCount();
        long sourceStride = format.getVertexSize();
        long targetStride = target.stride();
        if (sourceStride != targetStride) {
            throw UnsupportedRenderPathException.UNSUPPORTED_VERTEX_FORMAT;
        }

        // vertexCount is widened to long before multiplying, so the size cannot overflow int.
        MemoryBlock memory = MemoryBlock.mallocTracked(vertexCount * targetStride);
        ByteBuffer source = meshData.vertexBuffer();
        long sourcePointer = MemoryUtil.memAddress(source);
        long targetPointer = memory.ptr();
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            MemoryUtil.memCopy(sourcePointer + sourceStride * vertex,
                    targetPointer + targetStride * vertex, sourceStride);
        }

        // The view takes ownership of the copied memory; the source MeshData is closed afterwards
        // by the caller.
        target.ptr(targetPointer);
        target.vertexCount(vertexCount);
        target.nativeMemoryOwner(memory);
        return target;
    }

    private record ModelKey(Item item, BakedModel bakedModel) {
    }

    public record ItemModels(Model detailed, Model far) {
    }

    /**
     * models is null on every failure and set on success, which is what isSuccess tests.
     */
    public record ModelLookup(ItemModels models, FailureReason failureReason) {
        private static ModelLookup success(ItemModels models) {
            return new ModelLookup(models, FailureReason.NONE);
        }

        private static ModelLookup failure(FailureReason failureReason) {
            return new ModelLookup(null, failureReason);
        }

        public boolean isSuccess() {
            return models != null;
        }
    }

    /**
     * NONE is paired only with a successful lookup; every other value names the first check that
     * rejected the item.
     */
    public enum FailureReason {
        NONE,
        EMPTY_STACK,
        FOIL,
        DYNAMIC_STACK_DATA,
        DYNAMIC_OVERRIDES,
        CUSTOM_RENDERER,
        NO_RENDER_PASSES,
        UNSUPPORTED_MATERIAL,
        UNSUPPORTED_PRIMITIVE,
        UNSUPPORTED_VERTEX_FORMAT,
        EMPTY_GEOMETRY,
        CAPTURE_FAILED
    }

    /**
     * The backing buffer is kept so it can be closed after building or on discard.
     */
    private record CollectedBuffer(BufferBuilder builder, ByteBufferBuilder backingBuffer, Material material) {
    }

    /**
     * Hands out one BufferBuilder per render type, kept in first-request order. Any render type
     * with an unsupported material, primitive or vertex format throws a shared exception that
     * aborts the whole item render.
     */
    private static final class CollectingBufferSource implements MultiBufferSource {
        private final Map<RenderType, CollectedBuffer> buffers = new LinkedHashMap<>();
        private final boolean allowTranslucent;
        private boolean consumed;

        private CollectingBufferSource(boolean allowTranslucent) {
            this.allowTranslucent = allowTranslucent;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Set by buildModel or discard; appending after that would write to closed buffers.
            if (consumed) {
                throw new IllegalStateException("Cannot append vertices after the chute item model was built");
            }

            Material material = ModelUtil.getItemMaterial(renderType);
            VertexFormat format = renderType.format();
            if (!isSupportedMaterial(material, allowTranslucent)) {
                throw UnsupportedRenderPathException.UNSUPPORTED_MATERIAL;
            }
            if (renderType.mode() != VertexFormat.Mode.QUADS) {
                throw UnsupportedRenderPathException.UNSUPPORTED_PRIMITIVE;
            }
            if (ChuteItemVertexFormat.classify(format) == ChuteItemVertexFormat.Layout.UNSUPPORTED) {
                throw UnsupportedRenderPathException.UNSUPPORTED_VERTEX_FORMAT;
            }

            // Repeated requests for the same render type append to the same builder, giving one
            // mesh per render type.
            return buffers.computeIfAbsent(renderType, type -> {
                var backingBuffer = new ByteBufferBuilder(INITIAL_BUFFER_SIZE);
                var builder = new BufferBuilder(backingBuffer, type.mode(), type.format());
                return new CollectedBuffer(builder, backingBuffer, material);
            }).builder();
        }

        /**
         * Marks itself consumed and empties the map before building, so a later discard cannot
         * close buffers a second time.
         */
        private Optional<Model> buildModel(ModelKey key) {
            if (consumed) {
                throw new IllegalStateException("Chute item model buffers were already consumed");
            }
            consumed = true;

            List<Model.ConfiguredMesh> meshes = new ArrayList<>(buffers.size());
            List<CollectedBuffer> pendingBuffers = new ArrayList<>(buffers.values());
            buffers.clear();
            int pendingIndex = 0;
            try {
                for (; pendingIndex < pendingBuffers.size(); pendingIndex++) {
                    CollectedBuffer collected = pendingBuffers.get(pendingIndex);
                    // A null result means that builder received no vertices, and that render type
                    // is skipped.
                    MeshData meshData = collected.builder.build();
                    try {
                        if (meshData == null) {
                            continue;
                        }
                        VertexView vertices = copyVertices(meshData);
                        var mesh = new SimpleQuadMesh(vertices, "chute item " + key.item);
                        meshes.add(new Model.ConfiguredMesh(collected.material, mesh));
                    } finally {
                        if (meshData != null) {
                            meshData.close();
                        }
                        collected.backingBuffer.close();
                    }
                }
            } catch (Throwable throwable) {
                // Buffers up to the current index were closed by the finally block; only the ones
                // after it still need releasing before rethrowing.
                for (int releaseIndex = pendingIndex + 1; releaseIndex < pendingBuffers.size(); releaseIndex++) {
                    pendingBuffers.get(releaseIndex).backingBuffer.close();
                }
                throw throwable;
            }
            // Empty when no render type produced vertices; the caller reports that as
            // EMPTY_GEOMETRY.
            return meshes.isEmpty() ? Optional.empty() : Optional.of(new SimpleModel(meshes));
        }

        private void discard() {
            if (consumed) {
                return;
            }
            consumed = true;
            for (CollectedBuffer buffer : buffers.values()) {
                buffer.backingBuffer.close();
            }
            buffers.clear();
        }

        /**
         * A null material means the render type has no item material mapping. Translucent entity
         * output needs permission, and glint is always refused.
         */
        private static boolean isSupportedMaterial(Material material, boolean allowTranslucent) {
            return material != null
                    && (allowTranslucent || material != Materials.TRANSLUCENT_ENTITY)
                    && material != Materials.GLINT
                    && material != Materials.GLINT_ENTITY;
        }
    }

    /**
     * Signals a rejected render path and carries its reason. The instances are shared and built
     * with suppression and stack traces disabled, so throwing one costs no trace capture.
     */
    private static final class UnsupportedRenderPathException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private static final UnsupportedRenderPathException UNSUPPORTED_MATERIAL =
                new UnsupportedRenderPathException(FailureReason.UNSUPPORTED_MATERIAL);
        private static final UnsupportedRenderPathException UNSUPPORTED_PRIMITIVE =
                new UnsupportedRenderPathException(FailureReason.UNSUPPORTED_PRIMITIVE);
        private static final UnsupportedRenderPathException UNSUPPORTED_VERTEX_FORMAT =
                new UnsupportedRenderPathException(FailureReason.UNSUPPORTED_VERTEX_FORMAT);
        private static final UnsupportedRenderPathException EMPTY_GEOMETRY =
                new UnsupportedRenderPathException(FailureReason.EMPTY_GEOMETRY);

        private final FailureReason reason;

        private UnsupportedRenderPathException(FailureReason reason) {
            super(null, null, false, false);
            this.reason = reason;
        }
    }
}
