/*
 * Extends CreateBetterFPS's Sodium byte buffer so Create geometry can be batched and cached. It
 * raises the per-batch vertex limit from 48 to 256, exposes the buffer's template mesh and
 * per-draw state through the belt and kinetic-machine source interfaces, and changes tangent
 * computation and flushing inside the Iris and Sodium render paths. A belt-body flag, captured at
 * the head of renderIntoSodium and cleared at its return, selects the belt behaviour. With the
 * flag set, per-quad local tangents are cached and only transformed on each call, and the forced
 * final flush is postponed through static pending state so later belts append to the same batch.
 * Without it, tangents come from a static-model cache when eligible or are recomputed from the
 * template's UVs, and every wrapped flush first drains any pending one.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.compat.createbetterfps;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.caffeinemc.mods.sodium.api.math.MatrixHelper;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboSource;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderContext;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteRawUvAccess;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteShiftCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteShiftCacheAccess;
import org.quatelor.stellarcreateoptimization.client.util.PackedNormal;
import org.quatelor.stellarcreateoptimization.client.util.StaticModelTangentCache;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticMachineVboSource;

@Pseudo
@Mixin(targets = "com.moepus.createbetterfps.renderer.SodiumByteBuffer")
public abstract class CreateBetterFpsSodiumByteBufferMixin implements BeltSpriteShiftCacheAccess, BeltBodyVboSource, KineticMachineVboSource {

    /**
     * Replaces the target's batch size of 48 in both patched constants below; the two must stay
     * equal so the full-buffer check matches the enlarged scratch buffer.
     */
    @Unique
    private static final int stellar$BATCH_VERTEX_COUNT = 256;

    /**
     * Marks a quad slot in the local tangent cache that has not been computed yet; the static
     * cache result is tested against this same value.
     */
    @Unique
    private static final int stellar$TANGENT_NOT_CACHED = Integer.MIN_VALUE;

    /**
     * Method name plus descriptor of the Iris render path, used by the static-tangent, tangent and
     * flush injections.
     */
    @Unique
    private static final String stellar$IRIS_RENDER_INTO = "IrisRenderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lcom/mojang/blaze3d/vertex/VertexFormat;)V";

    /**
     * Iris shadow-pass variant; only its final flush is wrapped.
     */
    @Unique
    private static final String stellar$IRIS_RENDER_SHADOW_INTO =
            "IrisRenderShadowInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lcom/mojang/blaze3d/vertex/VertexFormat;)V";

    /**
     * Plain Sodium path; it gets flush deferral but no tangent handling.
     */
    @Unique
    private static final String stellar$SODIUM_RENDER_INTO =
            "SodiumRenderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lcom/mojang/blaze3d/vertex/VertexFormat;)V";

    /**
     * Full owner and descriptor of the target's static flush, used as the INVOKE target of the
     * three flush wrappers.
     */
    @Unique
    private static final String stellar$FLUSH =
            "Lcom/moepus/createbetterfps/renderer/SodiumByteBuffer;flush(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;ZLcom/mojang/blaze3d/vertex/VertexFormat;)V";

    /**
     * Writer whose forced flush was postponed, or null when nothing is pending. It is static
     * because flush is static and the postponement outlives the buffer instance that requested it.
     */
    @Unique
    private static VertexBufferWriter stellar$pendingWriter;

    /**
     * Format paired with the pending writer; the two are always set and cleared together.
     */
    @Unique
    private static VertexFormat stellar$pendingFormat;

    /**
     * Built once, so every deferral hands BeltGeometryRenderBatch the same Runnable object.
     */
    @Unique
    private static final Runnable stellar$pendingFlush = CreateBetterFpsSodiumByteBufferMixin::stellar$flushPending;

    /**
     * One packed local-space tangent per quad, created on first belt-body use and kept for the
     * life of this buffer; template is final, so the slots always index the same mesh.
     */
    @Unique
    private int[] stellar$localTangents;

    /**
     * Built lazily from the template on the first call that passes the static-tangent test.
     */
    @Unique
    private StaticModelTangentCache stellar$staticTangents;

    /**
     * Recomputed at the start of each Iris render call; true only when the static tangent cache
     * may serve this call.
     */
    @Unique
    private boolean stellar$staticTangentCall;

    /**
     * True from the head to the return of renderIntoSodium when BeltGeometryRenderContext reported
     * a belt body draw.
     */
    @Unique
    private boolean stellar$beltBodyCall;

    /**
     * Reused to build the scrolling sprite-shift function installed for belts.
     */
    @Unique
    private final BeltSpriteShiftCache stellar$spriteShifts = new BeltSpriteShiftCache();

    /**
     * True only while the current shift was installed through stellar$setBeltScrollingSpriteShift,
     * so the offsets and scroll values below describe it; reset() clears it.
     */
    @Unique
    private boolean stellar$beltShiftKnown;

    /**
     * Raw U0 of the target sprite minus raw U0 of the original sprite.
     */
    @Unique
    private float stellar$beltBaseUOffset;

    @Unique
    private float stellar$beltBaseVOffset;

    /**
     * Scroll amounts exactly as passed to stellar$setBeltScrollingSpriteShift.
     */
    @Unique
    private float stellar$beltScrollU;

    @Unique
    private float stellar$beltScrollV;

    /**
     * Final in the target, so this buffer's mesh identity and vertex count stay fixed.
     */
    @Shadow(remap = false)
    @Final
    private TemplateMesh template;

    @Shadow(remap = false)
    @Final
    private PoseStack transforms;

    @Shadow(remap = false)
    @Final
    private Matrix3f normalMat;

    /**
     * Static in the target and therefore shared by every buffer; here it is read only by the
     * static-tangent eligibility test.
     */
    @Shadow(remap = false)
    @Final
    private static Matrix4f modelMat;

    @Shadow(remap = false)
    private SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;

    @Shadow(remap = false)
    private int vertexColor;

    @Shadow(remap = false)
    private boolean hasCustomOverlay;

    @Shadow(remap = false)
    private int overlay;

    @Shadow(remap = false)
    private boolean hasCustomLight;

    @Shadow(remap = false)
    private int packedLight;

    @Shadow(remap = false)
    private boolean useLevelLight;

    /**
     * Shadow stub: Mixin binds calls to the target's own static flush, so this body never runs.
     */
    @Shadow(remap = false)
    private static void flush(VertexBufferWriter writer, boolean force, VertexFormat format) {
        throw new AssertionError();
    }

    // Enlarges the scratch buffer so more vertices fit into one batch.
    @ModifyConstant(
            method = "<clinit>()V",
            constant = @Constant(intValue = 48),
            remap = false,
            require = 1
    )
    @Dynamic("CreateBetterFPS 1.1.4 optional @Pseudo target")
    private static int stellar$increaseScratchBuffer(int original) {
        return stellar$BATCH_VERTEX_COUNT;
    }

    /**
     * Raises the full-buffer threshold to match the enlarged scratch buffer; if only one constant
     * changed, the batch limit and the buffer size would disagree.
     */
    @ModifyConstant(
            method = "isBufferMax()Z",
            constant = @Constant(intValue = 48),
            remap = false,
            require = 1
    )
    @Dynamic("CreateBetterFPS 1.1.4 optional @Pseudo target")
    private static int stellar$increaseBatchVertexCount(int original) {
        return stellar$BATCH_VERTEX_COUNT;
    }

    @Override
    public void stellar$setBeltScrollingSpriteShift(SpriteShiftEntry entry, float scrollU, float scrollV) {
        // Installs the scrolling shift and also records it as plain offsets, so belt geometry
        // sources can read it back through the offset and scroll getters.
        spriteShiftFunc = stellar$spriteShifts.scrolling(entry, scrollU, scrollV);
        // Both sprites must implement BeltSpriteRawUvAccess, or the cast throws.
        BeltSpriteRawUvAccess original = (BeltSpriteRawUvAccess) entry.getOriginal();
        BeltSpriteRawUvAccess target = (BeltSpriteRawUvAccess) entry.getTarget();
        stellar$beltShiftKnown = true;
        // Example: an original U0 of 0.25 and a target U0 of 0.5 give a base U offset of 0.25.
        stellar$beltBaseUOffset = target.stellar$getRawU0() - original.stellar$getRawU0();
        stellar$beltBaseVOffset = target.stellar$getRawV0() - original.stellar$getRawV0();
        stellar$beltScrollU = scrollU;
        stellar$beltScrollV = scrollV;
    }

    @Inject(
            method = "reset()Lnet/createmod/catnip/render/SuperByteBuffer;",
            at = @At("RETURN"),
            remap = false,
            require = 1
    )
    @Dynamic("CreateBetterFPS 1.1.4 optional @Pseudo target")
    private void stellar$resetPersistentBeltState(CallbackInfoReturnable<SuperByteBuffer> cir) {
        // Runs after the target's reset so a reused buffer does not report an old belt shift;
        // until a new one is recorded, persistent UVs are supported only when spriteShiftFunc is
        // null.
        stellar$beltShiftKnown = false;
        stellar$beltBaseUOffset = 0.0F;
        stellar$beltBaseVOffset = 0.0F;
        stellar$beltScrollU = 0.0F;
        stellar$beltScrollV = 0.0F;
    }

    @Override
    public Object stellar$beltMeshIdentity() {
        // The template object itself is the identity, so buffers built on the same mesh share one
        // key.
        return template;
    }

    @Override
    public int stellar$beltVertexCount() {
        return template.vertexCount();
    }

    @Override
    public float stellar$beltX(int vertex) {
        return template.x(vertex);
    }

    @Override
    public float stellar$beltY(int vertex) {
        return template.y(vertex);
    }

    @Override
    public float stellar$beltZ(int vertex) {
        return template.z(vertex);
    }

    @Override
    public float stellar$beltU(int vertex) {
        return template.u(vertex);
    }

    @Override
    public float stellar$beltV(int vertex) {
        return template.v(vertex);
    }

    @Override
    public int stellar$beltColor(int vertex) {
        // Multiplies each byte of the template colour by the matching tint byte, keeping the
        // layout with red lowest and alpha highest. Adding 0xFF before the shift keeps full
        // intensity exact: 255*255+255 = 65280, and >>>8 gives 255. 128*255+255 = 32895 gives 128,
        // and a zero channel stays 0.
        int quad = template.color(vertex);
        int tint = vertexColor;
        int red = ((quad & 0xFF) * (tint & 0xFF) + 0xFF) >>> 8;
        int green = (((quad >>> 8) & 0xFF) * ((tint >>> 8) & 0xFF) + 0xFF) >>> 8;
        int blue = (((quad >>> 16) & 0xFF) * ((tint >>> 16) & 0xFF) + 0xFF) >>> 8;
        int alpha = (((quad >>> 24) & 0xFF) * ((tint >>> 24) & 0xFF) + 0xFF) >>> 8;
        return alpha << 24 | blue << 16 | green << 8 | red;
    }

    @Override
    public int stellar$beltLight(int vertex) {
        // A custom light is merged with the template light through SuperByteBuffer.maxLight;
        // otherwise the template value is used as is.
        int templateLight = template.light(vertex);
        return hasCustomLight ? SuperByteBuffer.maxLight(templateLight, packedLight) : templateLight;
    }

    @Override
    public int stellar$beltOverlay(int vertex) {
        // A custom overlay replaces the per-vertex template overlay entirely.
        return hasCustomOverlay ? overlay : template.overlay(vertex);
    }

    @Override
    public int stellar$beltNormal(int vertex) {
        // Returned in the template's packed form, not transformed by the pose.
        return template.normal(vertex);
    }

    @Override
    public Matrix4f stellar$beltLocalPose() {
        // The pose matrix on top of the transforms stack at the time of the call.
        return transforms.last().pose();
    }

    @Override
    public boolean stellar$beltSupportsPersistentUv() {
        // Persistent UVs work either with no shift at all or with a shift whose offsets were
        // recorded by stellar$setBeltScrollingSpriteShift.
        return spriteShiftFunc == null || stellar$beltShiftKnown;
    }

    @Override
    public boolean stellar$beltUsesDynamicLevelLight() {
        return useLevelLight;
    }

    @Override
    public int stellar$beltColorKey() {
        return vertexColor;
    }

    @Override
    public int stellar$beltLightKey() {
        // Integer.MIN_VALUE stands for no custom light, so buffers with and without one get
        // different keys.
        return hasCustomLight ? packedLight : Integer.MIN_VALUE;
    }

    @Override
    public int stellar$beltOverlayKey() {
        // Same convention as the light key: Integer.MIN_VALUE means the template overlay is used.
        return hasCustomOverlay ? overlay : Integer.MIN_VALUE;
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

    @Override
    public TemplateMesh stellar$kineticMachineTemplate() {
        return template;
    }

    @Override
    public boolean stellar$kineticMachineHasCacheableAttributes() {
        // Machine geometry is cacheable only with an opaque tint (alpha byte 0xFF), no sprite
        // shift, the template's own overlay, and a fixed custom light rather than level light.
        return ((vertexColor >>> 24) & 0xFF) == 0xFF
                && spriteShiftFunc == null
                && !hasCustomOverlay
                && hasCustomLight
                && !useLevelLight;
    }

    @Override
    public int stellar$kineticMachinePackedLight() {
        // Meaningful only when hasCustomLight is set, which the cacheable-attributes check
        // requires.
        return packedLight;
    }

    // Swaps the red and blue channels, keeping alpha and green.
    @Override
    public int stellar$kineticMachineColor() {
        // Example: 0x80112233 becomes 0x80332211.
        return (vertexColor & 0xFF000000)
                | ((vertexColor & 0x000000FF) << 16)
                | (vertexColor & 0x0000FF00)
                | ((vertexColor >>> 16) & 0x000000FF);
    }

    @Inject(
            method = "renderIntoSodium(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)Z",
            at = @At("HEAD"),
            remap = false,
            require = 1
    )
    @Dynamic("CreateBetterFPS 1.1.4 optional @Pseudo target")
    private void stellar$captureBeltBodyCall(PoseStack input,
            VertexConsumer builder,
            CallbackInfoReturnable<Boolean> cir) {
        // Asks BeltGeometryRenderContext whether this draw is a belt body; the flag stays set
        // until the matching return and steers the tangent and flush wrappers.
        stellar$beltBodyCall = BeltGeometryRenderContext.captureBodyCall();
    }

    @Inject(
            method = "renderIntoSodium(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)Z",
            at = @At("RETURN"),
            remap = false,
            require = 1
    )
    @Dynamic("CreateBetterFPS 1.1.4 optional @Pseudo target")
    private void stellar$releaseBeltBodyCall(PoseStack input,
            VertexConsumer builder,
            CallbackInfoReturnable<Boolean> cir) {
        // Cleared on return so later draws through this buffer take the ordinary paths.
        stellar$beltBodyCall = false;
    }

    @Inject(
            method = stellar$IRIS_RENDER_INTO,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/createmod/catnip/render/TemplateMesh;vertexCount()I",
                    remap = false
            ),
            remap = false,
            require = 1,
            allow = 1
    )
    @Dynamic("CreateBetterFPS 1.1.4 optional @Pseudo target")
    private void stellar$prepareStaticTangents(PoseStack input,
            VertexBufferWriter writer,
            VertexFormat format,
            CallbackInfo ci) {
        // Evaluated once per Iris render call, at its single vertexCount() call. Belt bodies,
        // shifted sprites and TemplateMesh subclasses are excluded, and
        // StaticModelTangentCache.supportsPose must accept the current matrices.
        stellar$staticTangentCall = !stellar$beltBodyCall
                && spriteShiftFunc == null
                && ((Object) template).getClass() == TemplateMesh.class
                && StaticModelTangentCache.supportsPose(modelMat, normalMat);
    }

    @WrapOperation(
            method = stellar$IRIS_RENDER_INTO,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/irisshaders/iris/vertices/NormalHelper;computeTangent(FFFFFFFFFFFFFFFFFF)I",
                    remap = false
            ),
            remap = false,
            require = 1,
            allow = 1
    )
    @Dynamic("CreateBetterFPS 1.1.4 optional @Pseudo target")
    private int stellar$computeTangentFromCurrentQuad(float nx,
            float ny,
            float nz,
            float x0,
            float y0,
            float z0,
            float staleU0,
            float staleV0,
            float x1,
            float y1,
            float z1,
            float staleU1,
            float staleV1,
            float x2,
            float y2,
            float z2,
            float staleU2,
            float staleV2,
            Operation<Integer> original,
            @Local(ordinal = 1) int vertexIndex) {
        // Non-belt path: try the static cache first, then fall back to a tangent recomputed from
        // the template's UVs.
        if (!stellar$beltBodyCall) {
            // Created once per buffer on the first eligible call, and it stays valid because
            // template is final.
            if (stellar$staticTangents == null && stellar$staticTangentCall) {
                stellar$staticTangents = new StaticModelTangentCache(template);
            }
            if (stellar$staticTangentCall) {
                // Integer.MIN_VALUE from the cache means no usable tangent, so control falls
                // through to recomputation.
                int tangent = stellar$staticTangents.transformed(vertexIndex, normalMat);
                if (tangent != Integer.MIN_VALUE) {
                    return tangent;
                }
            }
            return stellar$computeCorrectedTangent(original, nx, ny, nz, x0, y0, z0, x1, y1, z1, x2, y2, z2, vertexIndex);
        }
        // Belt bodies cache one local-space tangent per quad and only transform it per call.
        int quadIndex = vertexIndex >>> 2;
        int[] localTangents = stellar$localTangents;
        if (localTangents == null) {
            // ceil(vertexCount / 4) slots, one per four-vertex quad: 10 vertices give (10+3)>>>2 =
            // 3. Every slot starts at the not-cached marker.
            localTangents = new int[template.vertexCount() + 3 >>> 2];
            Arrays.fill(localTangents, stellar$TANGENT_NOT_CACHED);
            stellar$localTangents = localTangents;
        }
        // Quads beyond the sized array are computed on each call and never cached.
        if (quadIndex >= localTangents.length) {
            return stellar$computeCorrectedTangent(original, nx, ny, nz, x0, y0, z0, x1, y1, z1, x2, y2, z2, vertexIndex);
        }
        int localTangent = localTangents[quadIndex];
        if (localTangent == stellar$TANGENT_NOT_CACHED) {
            // Computed once from the template's untransformed normal and positions, so the cached
            // tangent is in model space and does not depend on the current pose. With vertexIndex
            // as the quad's first corner, vertex 8 maps to quad 2, and its next corners are 9 and
            // 10.
            int packedNormal = template.normal(vertexIndex);
            float localNx = NormI8.unpackX(packedNormal);
            float localNy = NormI8.unpackY(packedNormal);
            float localNz = NormI8.unpackZ(packedNormal);
            localTangent = stellar$computeCorrectedTangent(
                    original,
                    localNx,
                    localNy,
                    localNz,
                    template.x(vertexIndex),
                    template.y(vertexIndex),
                    template.z(vertexIndex),
                    template.x(vertexIndex + 1),
                    template.y(vertexIndex + 1),
                    template.z(vertexIndex + 1),
                    template.x(vertexIndex + 2),
                    template.y(vertexIndex + 2),
                    template.z(vertexIndex + 2),
                    vertexIndex
            );
            localTangents[quadIndex] = localTangent;
        }

        // Each call only rotates the cached tangent by the current normal matrix, carrying the
        // cached W component over unchanged.
        float tx = PackedNormal.unpackX(localTangent);
        float ty = PackedNormal.unpackY(localTangent);
        float tz = PackedNormal.unpackZ(localTangent);
        float transformedX = MatrixHelper.transformNormalX(normalMat, tx, ty, tz);
        float transformedY = MatrixHelper.transformNormalY(normalMat, tx, ty, tz);
        float transformedZ = MatrixHelper.transformNormalZ(normalMat, tx, ty, tz);
        return PackedNormal.pack(transformedX, transformedY, transformedZ, PackedNormal.unpackW(localTangent));
    }

    // Recomputes the tangent with the template's own UVs instead of the stale ones passed in.
    @Unique
    private int stellar$computeCorrectedTangent(Operation<Integer> original,
            float nx,
            float ny,
            float nz,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            int vertexIndex) {
        // Only the UVs are replaced, read from the template at the quad's first three vertices;
        // normal and positions pass through, so the caller chooses between transformed and
        // local-space inputs.
        return original.call(
                nx,
                ny,
                nz,
                x0,
                y0,
                z0,
                template.u(vertexIndex),
                template.v(vertexIndex),
                x1,
                y1,
                z1,
                template.u(vertexIndex + 1),
                template.v(vertexIndex + 1),
                x2,
                y2,
                z2,
                template.u(vertexIndex + 2),
                template.v(vertexIndex + 2)
        );
    }

    @WrapOperation(
            method = stellar$IRIS_RENDER_INTO,
            at = @At(
                    value = "INVOKE",
                    target = stellar$FLUSH,
                    ordinal = 1,
                    remap = false
            ),
            remap = false,
            require = 1,
            allow = 1
    )
    @Dynamic("CreateBetterFPS 1.1.4 optional @Pseudo target")
    private void stellar$deferFinalIrisFlush(VertexBufferWriter writer,
            boolean force,
            VertexFormat format,
            Operation<Void> original) {
        // Only the second flush call in this method (ordinal 1) is wrapped; any other flush in it
        // runs unchanged.
        stellar$deferBeltFlush(writer, force, format, original);
    }

    @WrapOperation(
            method = stellar$IRIS_RENDER_SHADOW_INTO,
            at = @At(
                    value = "INVOKE",
                    target = stellar$FLUSH,
                    ordinal = 1,
                    remap = false
            ),
            remap = false,
            require = 1,
            allow = 1
    )
    @Dynamic("CreateBetterFPS 1.1.4 optional @Pseudo target")
    private void stellar$deferFinalIrisShadowFlush(VertexBufferWriter writer,
            boolean force,
            VertexFormat format,
            Operation<Void> original) {
        // Same deferral for the shadow pass.
        stellar$deferBeltFlush(writer, force, format, original);
    }

    @WrapOperation(
            method = stellar$SODIUM_RENDER_INTO,
            at = @At(
                    value = "INVOKE",
                    target = stellar$FLUSH,
                    ordinal = 1,
                    remap = false
            ),
            remap = false,
            require = 1,
            allow = 1
    )
    @Dynamic("CreateBetterFPS 1.1.4 optional @Pseudo target")
    private void stellar$deferFinalSodiumFlush(VertexBufferWriter writer,
            boolean force,
            VertexFormat format,
            Operation<Void> original) {
        // Same deferral for the Sodium path without Iris.
        stellar$deferBeltFlush(writer, force, format, original);
    }

    // For belt bodies the forced final flush is postponed so consecutive belts share one batch.
    @Unique
    private void stellar$deferBeltFlush(VertexBufferWriter writer,
            boolean force,
            VertexFormat format,
            Operation<Void> original) {
        // Deferral applies only to a forced flush issued during a belt body draw.
        if (force && stellar$beltBodyCall) {
            // Only one pending writer and format can be remembered, so vertices bound for a
            // different target are flushed first.
            if (stellar$pendingWriter != null && (stellar$pendingWriter != writer || stellar$pendingFormat != format)) {
                stellar$flushPending();
            }
            // Runs the flush with force set to false; only the forced flush is postponed.
            original.call(writer, false, format);
            stellar$pendingWriter = writer;
            stellar$pendingFormat = format;
            // If the batch refuses the deferral, the pending flush runs right away, so nothing
            // stays pending without a scheduled flush.
            if (!BeltGeometryRenderBatch.defer(stellar$pendingFlush)) {
                stellar$flushPending();
            }
            return;
        }
        // Any other flush first drains the pending one, so earlier belt vertices reach their
        // writer before this call's.
        stellar$flushPending();
        original.call(writer, force, format);
    }

    @Unique
    private static void stellar$flushPending() {
        // The fields are cleared before flushing, so a nested call finds nothing pending and the
        // same writer is not flushed twice.
        VertexBufferWriter writer = stellar$pendingWriter;
        VertexFormat format = stellar$pendingFormat;
        stellar$pendingWriter = null;
        stellar$pendingFormat = null;
        // With nothing pending this is a no-op, which lets it be called on every non-deferred
        // flush and from the batch runnable.
        if (writer != null) {
            flush(writer, true, format);
        }
    }
}
