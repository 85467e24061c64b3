/*
 * Exposes a belt mesh's vertex template and render state through the belt body source accessors,
 * records a belt's scrolling sprite shift so its UV scroll can be rebuilt elsewhere, and replaces
 * renderInto for belt bodies with a loop over reused matrices and vectors. The template is read at
 * fixed byte offsets: position floats at 0, 4 and 8, colour bytes at 12 to 15, UV floats at 16 and
 * 20, a packed light int at 24 and normal bytes at 28 to 30. Setting the scrolling shift stores
 * its offsets and speeds, and the injection on reset clears them. When BeltGeometryRenderContext
 * reports an active body, renderInto writes each vertex through writeVertex and resolveLight and
 * then calls reset.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.belt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;

import net.createmod.catnip.render.DefaultSuperByteBuffer;
import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.Level;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboSource;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderContext;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteRawUvAccess;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteShiftCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteShiftCacheAccess;

@Mixin(value = DefaultSuperByteBuffer.class, remap = false)
public abstract class DefaultSuperByteBufferBeltMixin implements BeltSpriteShiftCacheAccess, BeltBodyVboSource {

    // Pulls light sample positions slightly towards the block centre.
    private static final float LIGHT_INSET = 0.9375F;

    /**
     * Vertex data read by every accessor and by writeVertex; formatSize is the stride in bytes
     * between vertices.
     */
    @Shadow protected ByteBuffer template;
    @Shadow protected int formatSize;
    @Shadow protected PoseStack transforms;
    @Shadow protected boolean shouldColor;
    @Shadow protected int r;
    @Shadow protected int g;
    @Shadow protected int b;
    @Shadow protected int a;
    @Shadow protected SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;
    @Shadow protected boolean useWorldLight;
    @Shadow protected Matrix4f lightTransform;
    @Shadow protected boolean hasCustomLight;
    @Shadow protected int packedLightCoordinates;
    @Shadow protected boolean hybridLight;
    @Shadow protected boolean hasOverlay;
    @Shadow protected int overlay;
    @Shadow protected boolean fullNormalTransform;
    /**
     * Holder that spriteShiftFunc.shift writes the shifted UV into; writeVertex reads u and v back
     * from it right after each call.
     */
    @Shadow @Final private SuperByteBuffer.ShiftOutput shiftOutput;

    @Shadow(remap = false)
    private static int getLight(Level level, Vector4f pos) {
        // Never runs: the mixin binds this shadow to the target class's own getLight.
        throw new AssertionError();
    }

    @Shadow(remap = false)
    public abstract DefaultSuperByteBuffer reset();

    /**
     * Scratch objects reused for every vertex and every call, so this buffer must finish one
     * render before another starts.
     */
    @Unique private final Matrix4f stellar$modelMatrix = new Matrix4f();
    @Unique private final Matrix3f stellar$normalMatrix = new Matrix3f();
    @Unique private final Vector4f stellar$position = new Vector4f();
    @Unique private final Vector4f stellar$lightPosition = new Vector4f();
    @Unique private final Vector3f stellar$normal = new Vector3f();

    @Unique private final BeltSpriteShiftCache stellar$spriteShifts = new BeltSpriteShiftCache();
    /**
     * True only after the scrolling shift was set through this mixin; it tells
     * stellar$beltSupportsPersistentUv that the stored offsets and speeds describe
     * spriteShiftFunc.
     */
    @Unique private boolean stellar$beltShiftKnown;
    @Unique private float stellar$beltBaseUOffset;
    @Unique private float stellar$beltBaseVOffset;
    @Unique private float stellar$beltScrollU;
    @Unique private float stellar$beltScrollV;

    @Override
    public void stellar$setBeltScrollingSpriteShift(SpriteShiftEntry entry, float uSpeed, float vSpeed) {
        spriteShiftFunc = stellar$spriteShifts.scrolling(entry, uSpeed, vSpeed);
        // Both sprites are cast to BeltSpriteRawUvAccess, so they must implement it or a
        // ClassCastException is thrown.
        BeltSpriteRawUvAccess original = (BeltSpriteRawUvAccess)entry.getOriginal();
        BeltSpriteRawUvAccess target = (BeltSpriteRawUvAccess)entry.getTarget();
        stellar$beltShiftKnown = true;
        // The base offset is the distance between the sprites' U0 values, e.g. a target U0 of 0.5
        // and an original U0 of 0.25 give 0.25.
        stellar$beltBaseUOffset = target.stellar$getRawU0() - original.stellar$getRawU0();
        stellar$beltBaseVOffset = target.stellar$getRawV0() - original.stellar$getRawV0();
        stellar$beltScrollU = uSpeed;
        stellar$beltScrollV = vSpeed;
    }

    @Inject(
        method = "reset()Lnet/createmod/catnip/render/DefaultSuperByteBuffer;",
        at = @At("RETURN"),
        require = 1,
        remap = false
    )
    private void stellar$resetPersistentBeltState(CallbackInfoReturnable<DefaultSuperByteBuffer> cir) {
        // Runs after every reset, so a reused buffer that later gets a different shift function
        // never reports old scroll values.
        stellar$beltShiftKnown = false;
        stellar$beltBaseUOffset = 0.0F;
        stellar$beltBaseVOffset = 0.0F;
        stellar$beltScrollU = 0.0F;
        stellar$beltScrollV = 0.0F;
    }

    @Override
    public Object stellar$beltMeshIdentity() {
        // The template buffer object itself serves as the mesh key, so two meshes share a key only
        // if they share that buffer.
        return template;
    }

    @Override
    public int stellar$beltVertexCount() {
        // Whole vertices only, e.g. a limit of 384 bytes with a stride of 32 gives 12; a stride of
        // zero or less yields 0 instead of dividing by zero.
        return formatSize <= 0 ? 0 : template.limit() / formatSize;
    }

    @Override
    public float stellar$beltX(int vertexIndex) {
        return template.getFloat(vertexIndex * formatSize);
    }

    @Override
    public float stellar$beltY(int vertexIndex) {
        return template.getFloat(vertexIndex * formatSize + 4);
    }

    @Override
    public float stellar$beltZ(int vertexIndex) {
        return template.getFloat(vertexIndex * formatSize + 8);
    }

    @Override
    public float stellar$beltU(int vertexIndex) {
        return template.getFloat(vertexIndex * formatSize + 16);
    }

    @Override
    public float stellar$beltV(int vertexIndex) {
        return template.getFloat(vertexIndex * formatSize + 20);
    }

    @Override
    public int stellar$beltColor(int vertexIndex) {
        int colorBase = vertexIndex * formatSize;
        int red = shouldColor ? r : (template.get(colorBase + 12) & 0xFF);
        int green = shouldColor ? g : (template.get(colorBase + 13) & 0xFF);
        int blue = shouldColor ? b : (template.get(colorBase + 14) & 0xFF);
        int alpha = shouldColor ? a : (template.get(colorBase + 15) & 0xFF);
        // Packed with red in the lowest byte, e.g. r=255, g=0, b=0, a=255 gives 0xFF0000FF.
        return red | (green << 8) | (blue << 16) | (alpha << 24);
    }

    @Override
    public int stellar$beltLight(int vertexIndex) {
        int templateLight = template.getInt(vertexIndex * formatSize + 24);
        if (!hasCustomLight) {
            return templateLight;
        }
        // Same light rule as stellar$resolveLight when world light is off, plus the hybrid case,
        // which keeps the larger of template and custom light.
        return hybridLight ? SuperByteBuffer.maxLight(templateLight, packedLightCoordinates) : packedLightCoordinates;
    }

    @Override
    public int stellar$beltOverlay(int vertexIndex) {
        return hasOverlay ? overlay : OverlayTexture.NO_OVERLAY;
    }

    @Override
    public int stellar$beltNormal(int vertexIndex) {
        int normalBase = vertexIndex * formatSize + 28;
        // The three normal bytes fill the low 24 bits and the top byte stays zero.
        return (template.get(normalBase) & 0xFF)
            | ((template.get(normalBase + 1) & 0xFF) << 8)
            | ((template.get(normalBase + 2) & 0xFF) << 16);
    }

    @Override
    public Matrix4f stellar$beltLocalPose() {
        return transforms.last().pose();
    }

    @Override
    public boolean stellar$beltSupportsPersistentUv() {
        // Only an absent shift or the known scrolling shift can be rebuilt from the stored offsets
        // and speeds; any other shift function keeps this false.
        return spriteShiftFunc == null || stellar$beltShiftKnown;
    }

    @Override
    public boolean stellar$beltUsesDynamicLevelLight() {
        return useWorldLight;
    }

    @Override
    public int stellar$beltColorKey() {
        if (!shouldColor) {
            // Integer.MIN_VALUE marks that no colour override is set.
            return Integer.MIN_VALUE;
        }
        return r | (g << 8) | (b << 16) | (a << 24);
    }

    @Override
    public int stellar$beltLightKey() {
        if (!hasCustomLight) {
            return Integer.MIN_VALUE;
        }
        // The hybrid flag is folded into the sign bit, so hybrid and non-hybrid light with the
        // same coordinates yield different keys.
        return packedLightCoordinates ^ (hybridLight ? Integer.MIN_VALUE : 0);
    }

    @Override
    public int stellar$beltOverlayKey() {
        return hasOverlay ? overlay : Integer.MIN_VALUE;
    }

    @Override
    public float stellar$beltBaseUOffset() {
        return stellar$beltBaseUOffset;
    }

    @Override
    public float stellar$beltBaseVOffset() {
        return stellar$beltBaseVOffset;
    }

    @Override
    public float stellar$beltScrollU() {
        return stellar$beltScrollU;
    }

    @Override
    public float stellar$beltScrollV() {
        return stellar$beltScrollV;
    }

    @Inject(
        method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void stellar$renderBeltWithoutPerVertexAllocations(
        PoseStack input,
        VertexConsumer builder,
        CallbackInfo ci
    ) {
        // Only belt bodies whose vertex format includes the normal bytes take this path.
        if (!BeltGeometryRenderContext.isBodyActive() || formatSize < 31) {
            // Returning without cancelling lets the target's own renderInto run; the stride must
            // be at least 31 bytes so the normal bytes at 28 to 30 exist.
            return;
        }

        if (template.limit() == 0) {
            // An empty template draws nothing, and this path returns without calling reset.
            ci.cancel();
            return;
        }

        PoseStack.Pose localPose = transforms.last();
        // Input pose times local pose, so each vertex gets the local transform first and the
        // caller's pose second.
        stellar$modelMatrix.set(input.last().pose()).mul(localPose.pose());

        // With fullNormalTransform the caller's normal matrix is applied too; without it normals
        // follow only the local pose.
        if (fullNormalTransform) {
            stellar$normalMatrix.set(input.last().normal()).mul(localPose.normal());
        } else {
            stellar$normalMatrix.set(localPose.normal());
        }

        int vertexCount = template.limit() / formatSize;
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            stellar$writeVertex(builder, localPose.pose(), vertex);
        }

        // Clears the buffer's per-render state, and through the RETURN injection also the stored
        // belt scroll fields.
        reset();
        ci.cancel();
    }

    @Unique
    private void stellar$writeVertex(VertexConsumer builder, Matrix4f localPose, int vertex) {
        // Byte offset of this vertex's record in the template.
        int base = vertex * formatSize;

        float x = template.getFloat(base);
        float y = template.getFloat(base + 4);
        float z = template.getFloat(base + 8);

        stellar$position.set(x, y, z, 1.0F).mul(stellar$modelMatrix);
        // Normal bytes are signed, so dividing by 127 maps 127 to 1.0 and -127 to -1.0; normalize
        // restores unit length after the matrix may have scaled it.
        stellar$normal.set(
            template.get(base + 28) / 127.0F,
            template.get(base + 29) / 127.0F,
            template.get(base + 30) / 127.0F
        ).mul(stellar$normalMatrix).normalize();

        int red = shouldColor ? r : (template.get(base + 12) & 0xFF);
        int green = shouldColor ? g : (template.get(base + 13) & 0xFF);
        int blue = shouldColor ? b : (template.get(base + 14) & 0xFF);
        int alpha = shouldColor ? a : (template.get(base + 15) & 0xFF);

        float u = template.getFloat(base + 16);
        float v = template.getFloat(base + 20);
        // The shift function writes into shiftOutput rather than returning a value, so u and v are
        // read back from it.
        if (spriteShiftFunc != null) {
            spriteShiftFunc.shift(u, v, shiftOutput);
            u = shiftOutput.u;
            v = shiftOutput.v;
        }

        int templateLight = template.getInt(base + 24);
        int light = stellar$resolveLight(localPose, x, y, z, templateLight);
        // Hybrid light keeps the brighter of the resolved light and the template's own light.
        if (hybridLight) {
            light = SuperByteBuffer.maxLight(light, templateLight);
        }

        // Position is already multiplied by the combined model matrix, unlike the untransformed
        // coordinates passed to stellar$resolveLight.
        builder.addVertex(stellar$position.x(), stellar$position.y(), stellar$position.z())
            .setColor(red, green, blue, alpha)
            .setUv(u, v)
            .setOverlay(hasOverlay ? overlay : OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(stellar$normal.x(), stellar$normal.y(), stellar$normal.z());
    }

    @Unique
    private int stellar$resolveLight(
        Matrix4f localPose,
        float x,
        float y,
        float z,
        int templateLight
    ) {
        if (!useWorldLight) {
            // Without world light, custom light replaces the template light and is not merged with
            // it.
            return hasCustomLight ? packedLightCoordinates : templateLight;
        }

        // Moves each coordinate toward 0.5 by LIGHT_INSET, e.g. x = 1.0 becomes (0.5 × 0.9375) +
        // 0.5 = 0.96875, then applies only the local pose.
        stellar$lightPosition.set(
            (x - 0.5F) * LIGHT_INSET + 0.5F,
            (y - 0.5F) * LIGHT_INSET + 0.5F,
            (z - 0.5F) * LIGHT_INSET + 0.5F,
            1.0F
        ).mul(localPose);
        // When set, lightTransform is applied after the local pose.
        if (lightTransform != null) {
            stellar$lightPosition.mul(lightTransform);
        }

        ClientLevel level = Minecraft.getInstance().level;
        // With no client level loaded, the template light is used in its place.
        int light = level == null ? templateLight : getLight(level, stellar$lightPosition);
        // Custom light is combined here by taking the maximum, rather than replacing the sampled
        // light as when world light is off.
        return hasCustomLight ? SuperByteBuffer.maxLight(light, packedLightCoordinates) : light;
    }
}
