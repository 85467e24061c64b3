/*
 * Draws the item inside a far-away chute as one textured quad turned toward the camera, in place
 * of a full item model. beginFrame copies the camera position, look vector, shader-fallback state,
 * shadow-pass state and facing rotation into static fields, which stay valid until endFrame;
 * outside that window the methods query the live camera. renderDirect and render share the same
 * checks on the stack, distance and chute shape. Both then look up a per-item quad in
 * FAR_ITEM_MODELS and draw it through renderFarItem, counting each draw in ChuteRenderDiagnostics.
 * isClearlyBehind uses the same frame copy to report chutes lying wholly behind the camera.
 */
package org.quatelor.stellarcreateoptimization.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.chute.ChuteBlock;
import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.util.List;
import java.util.Optional;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.quatelor.stellarcreateoptimization.mixin.client.LerpedFloatRenderAccessor;

public final class ChuteShaderFallbackRenderer {
    /**
     * Radius in blocks from the camera to the chute centre inside which the detailed path is kept;
     * compared squared, so 144.
     */
    private static final int DETAILED_RENDER_DISTANCE = 12;

    private static final boolean SODIUM_LOADED = ModList.get().isLoaded("sodium");
    private static final boolean IRIS_LOADED = ModList.get().isLoaded("iris");
    /**
     * Every far quad uses this one cutout, no-cull type on the block atlas, so both sides of the
     * quad show.
     */
    private static final RenderType FAR_ITEM_RENDER_TYPE = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);
    /**
     * Built lazily per item; an empty Optional marks an item that cannot use the quad, so it is
     * not rebuilt on later frames.
     */
    private static final RendererReloadCache<Item, Optional<FarItemModel>> FAR_ITEM_MODELS =
        new RendererReloadCache<>(ChuteShaderFallbackRenderer::buildFarItemModel);
    /**
     * Shared instance mutated in place by updateCameraFacingRotation, so its value changes with
     * the camera.
     */
    private static final Quaternionf CAMERA_FACING_ROTATION = new Quaternionf();

    /**
     * Starts as NaN, which is unequal to every float, so the first update always builds the
     * rotation.
     */
    private static float cameraYRotation = Float.NaN;
    /**
     * True only between beginFrame and endFrame; the frame* fields below hold meaningful values
     * only while it is set.
     */
    private static boolean frameStateReady;
    private static boolean frameShaderFallbackActive;
    private static boolean frameShadowPass;
    private static double frameCameraX;
    private static double frameCameraY;
    private static double frameCameraZ;
    private static float frameForwardX;
    private static float frameForwardY;
    private static float frameForwardZ;

    private ChuteShaderFallbackRenderer() {
    }

    /**
     * Must run before chutes are drawn each frame and be paired with endFrame; it also lets
     * diagnostics report.
     */
    public static void beginFrame(double cameraX, double cameraY, double cameraZ) {
        ChuteRenderDiagnostics.maybeLog();
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f forward = camera.getLookVector();
        frameCameraX = cameraX;
        frameCameraY = cameraY;
        frameCameraZ = cameraZ;
        frameForwardX = forward.x();
        frameForwardY = forward.y();
        frameForwardZ = forward.z();
        frameShaderFallbackActive = isShaderFallbackActive();
        // Shadow-pass state is resolved once per frame and reused until endFrame().
        frameShadowPass = ShadersModHelper.isRenderingShadowPass();
        updateCameraFacingRotation(camera.getYRot());
        frameStateReady = true;
    }

    public static void endFrame() {
        frameStateReady = false;
    }

    /**
     * Uses the frame copy when present so repeated queries within a frame agree.
     */
    public static boolean isRenderingShadowPass() {
        return frameStateReady ? frameShadowPass : ShadersModHelper.isRenderingShadowPass();
    }

    // True when the chute's whole bounding box lies behind the camera plane.
    public static boolean isClearlyBehind(BlockEntity blockEntity, AABB boundingBox) {
        // Only exact ChuteBlockEntity instances are tested, and nothing is reported behind during
        // the shadow pass.
        if (!frameStateReady || frameShadowPass || blockEntity == null
            || blockEntity.getClass() != ChuteBlockEntity.class) {
            return false;
        }
        // Picks the box corner farthest along the look vector; if even that corner has a negative
        // dot product, every corner does. E.g. forward (0,0,1), camera z=10, box maxZ=9: (9-10)*1
        // = -1, so behind.
        double cornerX = frameForwardX >= 0 ? boundingBox.maxX : boundingBox.minX;
        double cornerY = frameForwardY >= 0 ? boundingBox.maxY : boundingBox.minY;
        double cornerZ = frameForwardZ >= 0 ? boundingBox.maxZ : boundingBox.minZ;
        double forwardDistance = (cornerX - frameCameraX) * frameForwardX
            + (cornerY - frameCameraY) * frameForwardY
            + (cornerZ - frameCameraZ) * frameForwardZ;
        return forwardDistance < 0;
    }

    /** Renders a far chute's item directly as a camera-facing quad. */
    public static boolean renderDirect(ChuteBlockEntity chute, float partialTick,
        PoseStack poseStack, MultiBufferSource bufferSource) {
        // Returns true when this call drew the item or found nothing to draw, false when it drew
        // nothing and left the chute to other rendering.
        if (!frameStateReady || chute.getClass() != ChuteBlockEntity.class) {
            return false;
        }
        // Nothing is drawn into the shadow pass.
        if (frameShadowPass) {
            return true;
        }

        if (!chute.hasLevel() || chute.isRemoved()) {
            return false;
        }

        ItemStack stack = chute.getItem();
        if (stack.isEmpty()) {
            return true;
        }

        double distanceSquared = getDistanceSquared(chute, frameCameraX, frameCameraY, frameCameraZ);
        // Near chutes and stacks with foil, component changes or packages keep the detailed path.
        // E.g. a camera 10 blocks east and 5 south of the chute centre gives 100+25 = 125 ≤ 144,
        // so false.
        if (!hasStableRenderFeatures(stack) || distanceSquared <= DETAILED_RENDER_DISTANCE * DETAILED_RENDER_DISTANCE) {
            return false;
        }

        float itemPosition = getItemPosition(chute, partialTick);
        // A chute whose item should not be visible counts as handled, with nothing drawn.
        if (!shouldRenderItem(chute, itemPosition)) {
            return true;
        }

        Optional<FarItemModel> farModel = FAR_ITEM_MODELS.get(stack.getItem());
        // Items whose model cannot be flattened return false and keep the normal path.
        if (farModel.isEmpty()) {
            return false;
        }

        int packedLight = LevelRenderer.getLightColor(chute.getLevel(), chute.getBlockPos());
        // With Iris, wrap the buffer source so the draw is attributed to the chute's block state.
        MultiBufferSource directBufferSource = IRIS_LOADED
            ? ChuteIrisBufferSource.begin(chute.getBlockState(), bufferSource)
            : bufferSource;
        // The finally block ends the Iris wrapper even if drawing throws, so begin and end stay
        // paired.
        try {
            renderFarItem(farModel.get(), itemPosition, poseStack, directBufferSource,
                packedLight, OverlayTexture.NO_OVERLAY);
        } finally {
            if (IRIS_LOADED) {
                ChuteIrisBufferSource.end();
            }
        }
        ChuteRenderDiagnostics.recordDirectItem();
        return true;
    }

    /**
     * Like renderDirect, but gated on the shader fallback being active instead of on frame state,
     * and it uses the caller's light and overlay.
     */
    public static boolean render(ChuteBlockEntity chute, float partialTick, PoseStack poseStack,
        MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Prefer the frame-cached decision when a frame is in progress.
        boolean shaderFallbackActive = frameStateReady ? frameShaderFallbackActive : isShaderFallbackActive();
        if (!shaderFallbackActive || chute.getClass() != ChuteBlockEntity.class) {
            return false;
        }
        if (isRenderingShadowPass()) {
            return true;
        }

        ItemStack stack = chute.getItem();
        if (!hasStableRenderFeatures(stack) || shouldRenderDetailedModel(chute)) {
            return false;
        }

        float itemPosition = getItemPosition(chute, partialTick);
        if (!shouldRenderItem(chute, itemPosition)) {
            return true;
        }

        Optional<FarItemModel> farModel = FAR_ITEM_MODELS.get(stack.getItem());
        if (farModel.isEmpty()) {
            return false;
        }

        renderFarItem(farModel.get(), itemPosition, poseStack, bufferSource, packedLight, packedOverlay);
        ChuteRenderDiagnostics.recordDirectItem();
        return true;
    }

    /**
     * Active only when no Flywheel backend is on and a shader pack is in use.
     */
    private static boolean isShaderFallbackActive() {
        return !BackendManager.isBackendOn() && ShadersModHelper.isShaderPackInUse();
    }

    /**
     * Only plain stacks qualify: non-empty, without foil, with no component changes and not a
     * package, since the cached quad depends only on the item.
     */
    private static boolean hasStableRenderFeatures(ItemStack stack) {
        return !stack.isEmpty()
            && !stack.hasFoil()
            && stack.isComponentsPatchEmpty()
            && !PackageItem.isPackage(stack);
    }

    private static boolean shouldRenderDetailedModel(ChuteBlockEntity chute) {
        if (frameStateReady) {
            return getDistanceSquared(chute, frameCameraX, frameCameraY, frameCameraZ)
                <= DETAILED_RENDER_DISTANCE * DETAILED_RENDER_DISTANCE;
        }
        // Outside a frame, the same centre distance is measured against the main camera's current
        // position.
        BlockPos pos = chute.getBlockPos();
        Vec3 cameraPos = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double dx = pos.getX() + 0.5D - cameraPos.x;
        double dy = pos.getY() + 0.5D - cameraPos.y;
        double dz = pos.getZ() + 0.5D - cameraPos.z;
        return dx * dx + dy * dy + dz * dz <= DETAILED_RENDER_DISTANCE * DETAILED_RENDER_DISTANCE;
    }

    private static double getDistanceSquared(ChuteBlockEntity chute, double cameraX, double cameraY, double cameraZ) {
        BlockPos pos = chute.getBlockPos();
        double dx = pos.getX() + 0.5D - cameraX;
        double dy = pos.getY() + 0.5D - cameraY;
        double dz = pos.getZ() + 0.5D - cameraZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Interpolates by partialTick only when the value moved; e.g. previous 1.0, current 0.5,
     * partialTick 0.5 gives 0.75.
     */
    private static float getItemPosition(ChuteBlockEntity chute, float partialTick) {
        LerpedFloat position = ((ChuteRenderOptimizationAccess) chute).stellar$getItemPosition();
        LerpedFloatRenderAccessor accessor = (LerpedFloatRenderAccessor) position;
        float previous = accessor.stellar$getPreviousValue();
        float current = accessor.stellar$getCurrentValue();
        return previous == current ? current : Mth.lerp(partialTick, previous, current);
    }

    /**
     * Only downward-facing chutes show an item. Window chutes always do; other shapes only when
     * the bottom pull distance is nonzero and the item position is at most 0.5.
     */
    private static boolean shouldRenderItem(ChuteBlockEntity chute, float itemPosition) {
        BlockState state = chute.getBlockState();
        if (state.getValue(ChuteBlock.FACING) != Direction.DOWN) {
            return false;
        }
        return state.getValue(ChuteBlock.SHAPE) == ChuteBlock.Shape.WINDOW
            || (((ChuteRenderOptimizationAccess) chute).stellar$getBottomPullDistance() != 0.0F
                && itemPosition <= 0.5F);
    }

    /**
     * Returns empty for items with model overrides, custom renderers, 3D GUI models, block
     * lighting or no render passes. The tint of layer 0 becomes the quad colour, with -1 mapped to
     * white 0xFFFFFF.
     */
    private static Optional<FarItemModel> buildFarItemModel(Item item) {
        Minecraft minecraft = Minecraft.getInstance();
        ItemStack stack = new ItemStack(item);
        if (!minecraft.getItemRenderer().getItemModelShaper().getItemModel(stack).getOverrides().getOverrides().isEmpty()) {
            return Optional.empty();
        }

        BakedModel model = minecraft.getItemRenderer().getModel(stack, minecraft.level, null, 0);
        if (model.isCustomRenderer() || model.isGui3d() || model.usesBlockLight() || model.getRenderPasses(stack, false).isEmpty()) {
            return Optional.empty();
        }

        int color = minecraft.getItemColors().getColor(stack, 0);
        TextureAtlasSprite sprite = model.getParticleIcon(ModelData.EMPTY);
        return Optional.of(new FarItemModel(createQuad(sprite), color == -1 ? 0xFFFFFF : color));
    }

    /**
     * Builds a square from -0.5 to 0.5 in x and y at z=0, facing south, over the sprite's full UV
     * range with V0 on the top corners and V1 on the bottom; 4 vertices of 8 ints fill 32.
     */
    private static BakedQuad createQuad(TextureAtlasSprite sprite) {
        int[] vertices = new int[32];
        vertex(vertices, 0, -0.5F, -0.5F, 0.0F, sprite.getU0(), sprite.getV1());
        vertex(vertices, 1, 0.5F, -0.5F, 0.0F, sprite.getU1(), sprite.getV1());
        vertex(vertices, 2, 0.5F, 0.5F, 0.0F, sprite.getU1(), sprite.getV0());
        vertex(vertices, 3, -0.5F, 0.5F, 0.0F, sprite.getU0(), sprite.getV0());
        return new BakedQuad(vertices, -1, Direction.SOUTH, sprite, true, false);
    }

    /**
     * Fills one 8-int vertex slot: position bits, packed colour -1 (opaque white) at index 3, then
     * UV; the last two ints stay 0.
     */
    private static void vertex(int[] vertices, int vertex, float x, float y, float z, float u, float v) {
        int offset = vertex * 8;
        vertices[offset] = Float.floatToRawIntBits(x);
        vertices[offset + 1] = Float.floatToRawIntBits(y);
        vertices[offset + 2] = Float.floatToRawIntBits(z);
        vertices[offset + 3] = -1;
        vertices[offset + 4] = Float.floatToRawIntBits(u);
        vertices[offset + 5] = Float.floatToRawIntBits(v);
    }

    private static void renderFarItem(FarItemModel model, float itemPosition, PoseStack poseStack,
        MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        poseStack.pushPose();
        try {
            // Centres the quad horizontally at the item's height, halves it to 0.5 blocks, then
            // turns it about Y toward the camera.
            poseStack.translate(0.5D, itemPosition, 0.5D);
            poseStack.scale(0.5F, 0.5F, 0.5F);
            poseStack.mulPose(getCameraFacingRotation());

            VertexConsumer vertices = bufferSource.getBuffer(FAR_ITEM_RENDER_TYPE);
            // The Sodium writer is tried first; when Sodium is absent or the writer returns false,
            // the vanilla path splits the colour into floats, e.g. 0x80FF00 gives 128/255, 1.0 and
            // 0.
            if (!SODIUM_LOADED
                || !ChuteSodiumVertexWriter.write(vertices, poseStack.last(), model.quad(), model.color(),
                packedLight, packedOverlay)) {
                float red = ((model.color() >> 16) & 0xFF) / 255.0F;
                float green = ((model.color() >> 8) & 0xFF) / 255.0F;
                float blue = (model.color() & 0xFF) / 255.0F;
                vertices.putBulkData(poseStack.last(), model.quad(), red, green, blue, 1.0F, packedLight, packedOverlay);
            }
        } finally {
            // Popped in finally so a failed draw cannot leave the pose stack unbalanced.
            poseStack.popPose();
        }
    }

    /**
     * Outside a frame, refreshes from the main camera's current yaw first.
     */
    private static Quaternionf getCameraFacingRotation() {
        if (frameStateReady) {
            return CAMERA_FACING_ROTATION;
        }
        updateCameraFacingRotation(Minecraft.getInstance().gameRenderer.getMainCamera().getYRot());
        return CAMERA_FACING_ROTATION;
    }

    private static void updateCameraFacingRotation(float cameraYRot) {
        // Uses yaw only, so the quad never tilts with pitch; e.g. yaw 0 gives 180°, turning the
        // south-facing quad back toward the camera. The quaternion is rebuilt only when the angle
        // changes.
        float yRotation = 180.0F - cameraYRot;
        if (cameraYRotation != yRotation) {
            cameraYRotation = yRotation;
            CAMERA_FACING_ROTATION.rotationY(yRotation * Mth.DEG_TO_RAD);
        }
    }

    /**
     * Per-item entry cached in FAR_ITEM_MODELS: the quad and its 0xRRGGBB tint.
     */
    private record FarItemModel(net.minecraft.client.renderer.block.model.BakedQuad quad, int color) {
    }
}
