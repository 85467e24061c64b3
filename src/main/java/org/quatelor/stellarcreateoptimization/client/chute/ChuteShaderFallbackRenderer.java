/*
 * Draws a chute's item as one flat, camera-facing textured quad when the chute is far from the
 * camera, so the full item model is not rendered. beginFrame captures the camera position, the
 * look vector, the shader and shadow-pass flags and the facing rotation into static fields.
 * endFrame restores the previous values, and nested begin/end pairs are stacked in FrameState
 * snapshots. render and renderDirect return true when they have dealt with the chute, even if that
 * means drawing nothing, and false to hand it back to normal rendering. The flat quad for each
 * Item is built once from its particle sprite and tint, then cached.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.LerpedFloatRenderAccessor;

public final class ChuteShaderFallbackRenderer {
    /**
     * Chutes whose centre is within this many blocks of the camera keep their detailed rendering.
     * The distance is compared squared, so the threshold is 144.
     */
    private static final int DETAILED_RENDER_DISTANCE = 12;
    private static final boolean SODIUM_LOADED = ModList.get().isLoaded("sodium");
    private static final boolean IRIS_LOADED = ModList.get().isLoaded("iris");

    /**
     * A cutout type without back-face culling, so the single flat quad is visible from either
     * side.
     */
    private static final RenderType FAR_ITEM_RENDER_TYPE = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);
    /**
     * An empty Optional is cached as well, so an item that cannot be drawn flat is rejected once
     * rather than on every frame.
     */
    private static final RendererReloadCache<Item, Optional<FarItemModel>> FAR_ITEM_MODELS =
            new RendererReloadCache<>(ChuteShaderFallbackRenderer::buildFarItemModel);
    /**
     * This quaternion is shared and changed in place. It is rebuilt only when the camera yaw
     * changes.
     */
    private static final Quaternionf CAMERA_FACING_ROTATION = new Quaternionf();

    /**
     * Starts as NaN, which is unequal to every float, so the first call to
     * updateCameraFacingRotation always builds the rotation.
     */
    private static float cameraYRotation = Float.NaN;
    private static boolean frameStateReady;
    private static boolean frameShaderFallbackActive;
    private static boolean frameShadowPass;
    private static double frameCameraX;
    private static double frameCameraY;
    private static double frameCameraZ;
    private static float frameForwardX;
    private static float frameForwardY;
    private static float frameForwardZ;
    /**
     * Starts with room for two nested frames and doubles in pushFrameState when full.
     */
    private static FrameState[] frameStates = new FrameState[]{new FrameState(), new FrameState()};
    private static int frameDepth;

    private ChuteShaderFallbackRenderer() {
    }

    /**
     * The previous state is pushed before any field is overwritten, so the matching endFrame can
     * restore an enclosing frame's values. maybeLog runs here, which gives the diagnostics a
     * once-per-frame tick.
     */
    public static void beginFrame(double cameraX, double cameraY, double cameraZ) {
        ChuteRenderDiagnostics.maybeLog();

        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f forward = camera.getLookVector();
        boolean shaderFallbackActive = isShaderFallbackActive();
        boolean shadowPass = ShadersModHelper.isRenderingShadowPass();

        pushFrameState();
        frameCameraX = cameraX;
        frameCameraY = cameraY;
        frameCameraZ = cameraZ;
        frameForwardX = forward.x();
        frameForwardY = forward.y();
        frameForwardZ = forward.z();
        frameShaderFallbackActive = shaderFallbackActive;
        frameShadowPass = shadowPass;
        updateCameraFacingRotation(camera.getYRot());
        frameStateReady = true;
    }

    public static void endFrame() {
        // An unmatched endFrame has nothing to restore, so it only clears the ready flag. The
        // outermost beginFrame pushed the not-ready state, so its endFrame also ends with the flag
        // false.
        if (frameDepth == 0) {
            frameStateReady = false;
            return;
        }

        frameStates[--frameDepth].restore();
    }

    public static boolean isRenderingShadowPass() {
        // Outside a frame, the shadow-pass state is queried live instead of using the captured
        // value.
        return frameStateReady ? frameShadowPass : ShadersModHelper.isRenderingShadowPass();
    }

    public static boolean isExtendedItemOptimizationActive() {
        return frameStateReady && frameShaderFallbackActive && !frameShadowPass;
    }

    /**
     * Answers false whenever there is doubt: outside a frame, in a shadow pass, for null, and for
     * subclasses of ChuteBlockEntity.
     */
    public static boolean isClearlyBehind(BlockEntity blockEntity, AABB bounds) {
        if (!frameStateReady || isRenderingShadowPass() || blockEntity == null || blockEntity.getClass() != ChuteBlockEntity.class) {
            return false;
        }

        // Use the box corner furthest along the view direction; if even that lies behind the camera, so does the box
        double xDistance = (frameForwardX >= 0.0F ? bounds.maxX : bounds.minX) - frameCameraX;
        double yDistance = (frameForwardY >= 0.0F ? bounds.maxY : bounds.minY) - frameCameraY;
        double zDistance = (frameForwardZ >= 0.0F ? bounds.maxZ : bounds.minZ) - frameCameraZ;

        double forwardDistance = xDistance * frameForwardX + yDistance * frameForwardY + zDistance * frameForwardZ;
        return forwardDistance < 0.0D;
    }

    /**
     * Works only from captured frame state. Returning true means the chute needs nothing further,
     * whether or not a quad was drawn.
     */
    public static boolean renderDirect(ChuteBlockEntity chute, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        if (!frameStateReady || chute.getClass() != ChuteBlockEntity.class) {
            return false;
        }

        // Nothing is drawn in the shadow pass, but the chute still counts as handled.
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

        // Example: a chute 10 blocks away gives 100 ≤ 144 and goes back to detailed rendering,
        // while one 13 blocks away gives 169 and continues. Stacks with foil, component changes or
        // package items are also handed back.
        if (!hasStableRenderFeatures(stack) || distanceSquared <= DETAILED_RENDER_DISTANCE * DETAILED_RENDER_DISTANCE) {
            return false;
        }

        float itemPosition = getItemPosition(chute, partialTick);

        // The item would not be visible in this chute, so it is handled by drawing nothing.
        if (!shouldRenderItem(chute, itemPosition)) {
            return true;
        }

        Optional<FarItemModel> model = FAR_ITEM_MODELS.get(stack.getItem());

        if (model.isEmpty()) {
            return false;
        }

        int packedLight = LevelRenderer.getLightColor(chute.getLevel(), chute.getBlockPos());
        // With Iris loaded, the buffer source is wrapped for this stack and block state. The end
        // call sits in finally, so begin and end stay paired even if drawing throws.
        MultiBufferSource directBufferSource = IRIS_LOADED
                ? ChuteIrisBufferSource.begin(stack, chute.getBlockState(), bufferSource)
                : bufferSource;

        try {
            renderFarItem(
                    model.get(),
                    itemPosition,
                    poseStack,
                    directBufferSource,
                    packedLight,
                    OverlayTexture.NO_OVERLAY
            );
            ChuteRenderDiagnostics.recordDirectItem();
        } finally {
            if (IRIS_LOADED) {
                ChuteIrisBufferSource.end();
            }
        }

        return true;
    }

    public static boolean render(
            ChuteBlockEntity chute,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        // Outside a frame, the shader-fallback state is computed live, so this path also works
        // when beginFrame was not called.
        boolean renderingActive = frameStateReady ? frameShaderFallbackActive : isShaderFallbackActive();

        if (!renderingActive || chute.getClass() != ChuteBlockEntity.class) {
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

        Optional<FarItemModel> model = FAR_ITEM_MODELS.get(stack.getItem());

        if (model.isEmpty()) {
            return false;
        }

        renderFarItem(
                model.get(),
                itemPosition,
                poseStack,
                bufferSource,
                packedLight,
                packedOverlay
        );
        ChuteRenderDiagnostics.recordDirectItem();
        return true;
    }

    private static boolean isShaderFallbackActive() {
        // The fallback applies only while a shader pack is in use and the Flywheel backend is off.
        return !BackendManager.isBackendOn() && ShadersModHelper.isShaderPackInUse();
    }

    /**
     * The cache is keyed by Item alone and built from a default stack. Only stacks with no
     * component patch, no foil and no package match that cached look.
     */
    private static boolean hasStableRenderFeatures(ItemStack stack) {
        return !stack.isEmpty()
                && !stack.hasFoil()
                && stack.isComponentsPatchEmpty()
                && !PackageItem.isPackage(stack);
    }

    private static boolean shouldRenderDetailedModel(ChuteBlockEntity chute) {
        // Uses the captured camera position inside a frame and the live main camera otherwise,
        // with the same 144 squared-block threshold.
        if (frameStateReady) {
            return getDistanceSquared(chute, frameCameraX, frameCameraY, frameCameraZ)
                    <= DETAILED_RENDER_DISTANCE * DETAILED_RENDER_DISTANCE;
        }

        BlockPos pos = chute.getBlockPos();
        Vec3 cameraPos = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();

        double xDistance = pos.getX() + 0.5 - cameraPos.x;
        double yDistance = pos.getY() + 0.5 - cameraPos.y;
        double zDistance = pos.getZ() + 0.5 - cameraPos.z;

        return xDistance * xDistance + yDistance * yDistance + zDistance * zDistance
                <= DETAILED_RENDER_DISTANCE * DETAILED_RENDER_DISTANCE;
    }

    private static double getDistanceSquared(ChuteBlockEntity chute, double cameraX, double cameraY, double cameraZ) {
        BlockPos pos = chute.getBlockPos();

        double xDistance = pos.getX() + 0.5 - cameraX;
        double yDistance = pos.getY() + 0.5 - cameraY;
        double zDistance = pos.getZ() + 0.5 - cameraZ;

        return xDistance * xDistance + yDistance * yDistance + zDistance * zDistance;
    }

    private static float getItemPosition(ChuteBlockEntity chute, float partialTick) {
        LerpedFloat itemPosition = ((ChuteRenderOptimizationAccess) chute).stellar$getItemPosition();
        LerpedFloatRenderAccessor values = (LerpedFloatRenderAccessor) itemPosition;
        float previousValue = values.stellar$getPreviousValue();
        float currentValue = values.stellar$getCurrentValue();

        // Example: previous 1.0, current 0.5 and partialTick 0.5 give 0.75. Equal values skip the
        // interpolation.
        return previousValue == currentValue
                ? currentValue
                : Mth.lerp(partialTick, previousValue, currentValue);
    }

    private static boolean shouldRenderItem(ChuteBlockEntity chute, float itemPosition) {
        BlockState state = chute.getBlockState();

        // Only downward-facing chutes show the item. A window-shaped chute shows it at any
        // position. Otherwise it is shown only with a non-zero bottom pull distance and a position
        // at or below 0.5.
        if (state.getValue(ChuteBlock.FACING) != Direction.DOWN) {
            return false;
        }

        return state.getValue(ChuteBlock.SHAPE) == ChuteBlock.Shape.WINDOW
                || ((ChuteRenderOptimizationAccess) chute).stellar$getBottomPullDistance() != 0.0F && itemPosition <= 0.5F;
    }

    private static Optional<FarItemModel> buildFarItemModel(Item item) {
        Minecraft minecraft = Minecraft.getInstance();
        ItemStack stack = new ItemStack(item);
        BakedModel itemModel = minecraft.getItemRenderer().getItemModelShaper().getItemModel(stack);

        // Items whose models have overrides, a custom renderer, a 3D GUI look or block lighting,
        // or whose model has no render passes, are rejected. A single flat sprite could not stand
        // in for them.
        if (!itemModel.getOverrides().getOverrides().isEmpty()) {
            return Optional.empty();
        }

        BakedModel model = minecraft.getItemRenderer().getModel(stack, minecraft.level, null, 0);

        if (model.isCustomRenderer() || model.isGui3d() || model.usesBlockLight()) {
            return Optional.empty();
        }

        List<BakedModel> renderPasses = model.getRenderPasses(stack, false);

        if (renderPasses.isEmpty()) {
            return Optional.empty();
        }

        // Uses tint layer 0. A result of −1 means no tint and is stored as white, 0xFFFFFF.
        int color = minecraft.getItemColors().getColor(stack, 0);
        TextureAtlasSprite sprite = model.getParticleIcon(ModelData.EMPTY);
        return Optional.of(new FarItemModel(createQuad(sprite), color == -1 ? 0xFFFFFF : color));
    }

    private static BakedQuad createQuad(TextureAtlasSprite sprite) {
        // Four vertices of eight ints each. The quad is a unit square centred on the origin in the
        // z=0 plane, with v1 at the bottom edge so the sprite appears upright.
        int[] vertices = new int[32];

        vertex(vertices, 0, -0.5F, -0.5F, 0.0F, sprite.getU0(), sprite.getV1());
        vertex(vertices, 1, 0.5F, -0.5F, 0.0F, sprite.getU1(), sprite.getV1());
        vertex(vertices, 2, 0.5F, 0.5F, 0.0F, sprite.getU1(), sprite.getV0());
        vertex(vertices, 3, -0.5F, 0.5F, 0.0F, sprite.getU0(), sprite.getV0());

        // The quad's tint index is −1. The tint colour is supplied separately from FarItemModel at
        // draw time.
        return new BakedQuad(vertices, -1, Direction.SOUTH, sprite, true, false);
    }

    // Writes one vertex in the 8-int baked quad layout: position, color, uv
    private static void vertex(int[] vertices, int vertex, float x, float y, float z, float u, float v) {
        int offset = vertex * 8;
        vertices[offset] = Float.floatToRawIntBits(x);
        vertices[offset + 1] = Float.floatToRawIntBits(y);
        vertices[offset + 2] = Float.floatToRawIntBits(z);
        // −1 sets all colour bits, meaning opaque white. Slots 6 and 7 of each vertex are never
        // written and stay 0.
        vertices[offset + 3] = -1;
        vertices[offset + 4] = Float.floatToRawIntBits(u);
        vertices[offset + 5] = Float.floatToRawIntBits(v);
    }

    private static void renderFarItem(
            FarItemModel model,
            float itemPosition,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        poseStack.pushPose();

        try {
            // Moves to the horizontal centre of the block at the item's height and halves the unit
            // quad to half a block wide. It is then turned to face the camera's yaw.
            poseStack.translate(0.5, itemPosition, 0.5);
            poseStack.scale(0.5F, 0.5F, 0.5F);
            poseStack.mulPose(getCameraFacingRotation());

            VertexConsumer vertices = bufferSource.getBuffer(FAR_ITEM_RENDER_TYPE);

            // The Sodium writer is tried first. When Sodium is absent or the writer returns false,
            // the vanilla bulk path draws the quad instead.
            if (!SODIUM_LOADED || !ChuteSodiumVertexWriter.write(
                    vertices,
                    poseStack.last(),
                    model.quad(),
                    model.color(),
                    packedLight,
                    packedOverlay
            )) {
                // Splits the RGB tint into 0–1 floats. For example, 0xFF8000 gives red 1.0, green
                // 128/255 ≈ 0.502 and blue 0.
                float red = ((model.color() >> 16) & 0xFF) / 255.0F;
                float green = ((model.color() >> 8) & 0xFF) / 255.0F;
                float blue = (model.color() & 0xFF) / 255.0F;
                vertices.putBulkData(
                        poseStack.last(),
                        model.quad(),
                        red,
                        green,
                        blue,
                        1.0F,
                        packedLight,
                        packedOverlay
                );
            }
        } finally {
            // Popping in finally keeps the caller's pose stack balanced even if drawing throws.
            poseStack.popPose();
        }
    }

    private static Quaternionf getCameraFacingRotation() {
        // Inside a frame, the rotation was already set by beginFrame. Outside one, it is refreshed
        // from the live camera on every call.
        if (frameStateReady) {
            return CAMERA_FACING_ROTATION;
        }

        updateCameraFacingRotation(Minecraft.getInstance().gameRenderer.getMainCamera().getYRot());
        return CAMERA_FACING_ROTATION;
    }

    private static void updateCameraFacingRotation(float cameraYRot) {
        // Example: a camera yaw of 90 gives a 90° turn about Y. The quaternion is rebuilt only
        // when this value differs from the cached one.
        float yRotation = 180.0F - cameraYRot;

        if (cameraYRotation != yRotation) {
            cameraYRotation = yRotation;
            CAMERA_FACING_ROTATION.rotationY(yRotation * Mth.DEG_TO_RAD);
        }
    }

    // Saves the current frame state so nested beginFrame/endFrame pairs can restore it
    private static void pushFrameState() {
        // When the stack is full it doubles, from 2 to 4 to 8 slots. The existing snapshots are
        // kept and the new slots are preallocated.
        if (frameDepth == frameStates.length) {
            FrameState[] expanded = new FrameState[frameStates.length * 2];
            System.arraycopy(frameStates, 0, expanded, 0, frameStates.length);

            for (int i = frameStates.length; i < expanded.length; i++) {
                expanded[i] = new FrameState();
            }

            frameStates = expanded;
        }

        frameStates[frameDepth++].capture();
    }

    /**
     * Snapshot of every frame field. The rotation is copied by value, because
     * CAMERA_FACING_ROTATION is changed in place.
     */
    private static final class FrameState {
        private final Quaternionf cameraFacingRotation = new Quaternionf();
        private float cameraYRotation;
        private boolean stateReady;
        private boolean shaderFallbackActive;
        private boolean shadowPass;
        private double cameraX;
        private double cameraY;
        private double cameraZ;
        private float forwardX;
        private float forwardY;
        private float forwardZ;

        private void capture() {
            cameraFacingRotation.set(CAMERA_FACING_ROTATION);
            cameraYRotation = ChuteShaderFallbackRenderer.cameraYRotation;
            stateReady = ChuteShaderFallbackRenderer.frameStateReady;
            shaderFallbackActive = ChuteShaderFallbackRenderer.frameShaderFallbackActive;
            shadowPass = ChuteShaderFallbackRenderer.frameShadowPass;
            cameraX = ChuteShaderFallbackRenderer.frameCameraX;
            cameraY = ChuteShaderFallbackRenderer.frameCameraY;
            cameraZ = ChuteShaderFallbackRenderer.frameCameraZ;
            forwardX = ChuteShaderFallbackRenderer.frameForwardX;
            forwardY = ChuteShaderFallbackRenderer.frameForwardY;
            forwardZ = ChuteShaderFallbackRenderer.frameForwardZ;
        }

        private void restore() {
            CAMERA_FACING_ROTATION.set(cameraFacingRotation);
            ChuteShaderFallbackRenderer.cameraYRotation = cameraYRotation;
            ChuteShaderFallbackRenderer.frameStateReady = stateReady;
            ChuteShaderFallbackRenderer.frameShaderFallbackActive = shaderFallbackActive;
            ChuteShaderFallbackRenderer.frameShadowPass = shadowPass;
            ChuteShaderFallbackRenderer.frameCameraX = cameraX;
            ChuteShaderFallbackRenderer.frameCameraY = cameraY;
            ChuteShaderFallbackRenderer.frameCameraZ = cameraZ;
            ChuteShaderFallbackRenderer.frameForwardX = forwardX;
            ChuteShaderFallbackRenderer.frameForwardY = forwardY;
            ChuteShaderFallbackRenderer.frameForwardZ = forwardZ;
        }
    }

    /**
     * Pairs the cached flat quad with an RGB tint. Alpha is always drawn as 1.
     */
    private record FarItemModel(BakedQuad quad, int color) {
    }
}
