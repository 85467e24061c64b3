/*
 * Extends CreateBetterFPS' Sodium byte buffer so belt bodies and kinetic machines can read its
 * template mesh, tint, light, overlay and sprite-shift state through three interfaces, and changes
 * how it batches vertices. renderIntoSodium raises a per-instance belt-body flag at its head and
 * drops it on return. While the flag is up, Iris tangents come from a per-quad cache built in the
 * template's local frame. The final forced flush of each render path also becomes an unforced
 * flush plus one pending forced flush held in static fields. That pending flush runs when a later
 * call needs another writer or format, when a non-belt flush occurs, or through the belt render
 * batch via a shared Runnable.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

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
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.PackedNormal;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboSource;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderContext;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteRawUvAccess;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteShiftCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteShiftCacheAccess;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticMachineVboSource;

@Pseudo
@Mixin(targets = "com.moepus.createbetterfps.renderer.SodiumByteBuffer")
public abstract class CreateBetterFpsSodiumByteBufferMixin
        implements BeltSpriteShiftCacheAccess, BeltBodyVboSource, KineticMachineVboSource {
    /**
     * Vertex capacity that replaces the literal 48 both in the static scratch-buffer size and in
     * isBufferMax, so the two limits stay equal.
     */
    private static final int BATCH_VERTEX_COUNT = 256;
    /**
     * Sentinel marking an empty slot in the tangent cache; a computed tangent is stored over it.
     */
    private static final int TANGENT_NOT_CACHED = 0x8000_0000;
    private static final String IRIS_RENDER_INTO =
            "IrisRenderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lcom/mojang/blaze3d/vertex/VertexFormat;)V";
    private static final String IRIS_RENDER_SHADOW_INTO =
            "IrisRenderShadowInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lcom/mojang/blaze3d/vertex/VertexFormat;)V";
    private static final String SODIUM_RENDER_INTO =
            "SodiumRenderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lcom/mojang/blaze3d/vertex/VertexFormat;)V";
    /**
     * Target of the flush calls wrapped below; its boolean argument is the forced flag that
     * stellar$deferBeltFlush passes through or replaces.
     */
    private static final String FLUSH =
            "Lcom/moepus/createbetterfps/renderer/SodiumByteBuffer;flush(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;ZLcom/mojang/blaze3d/vertex/VertexFormat;)V";

    /**
     * One pending forced flush shared by every buffer instance: the writer and format it must
     * flush with, null when nothing is pending.
     */
    @Unique private static VertexBufferWriter stellar$pendingWriter;
    @Unique private static VertexFormat stellar$pendingFormat;
    /**
     * The same Runnable object is handed to BeltGeometryRenderBatch.defer on every deferral, and
     * it always acts on the static pending slot.
     */
    @Unique private static final Runnable stellar$pendingFlush = CreateBetterFpsSodiumByteBufferMixin::stellar$flushPending;

    @Shadow(remap = false) @Final private TemplateMesh template;
    @Shadow(remap = false) @Final private PoseStack transforms;
    @Shadow(remap = false) @Final private Matrix3f normalMat;
    @Shadow(remap = false) private SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;
    /**
     * Per-quad tangents in the template's local frame, allocated on the first belt-body tangent
     * request and indexed by vertex index divided by four.
     */
    @Unique private int[] stellar$localTangents;
    /**
     * True only between the head and the return of renderIntoSodium, and only when
     * BeltGeometryRenderContext.captureBodyCall reported a belt body call.
     */
    @Unique private boolean stellar$beltBodyCall;
    @Unique private final BeltSpriteShiftCache stellar$spriteShifts = new BeltSpriteShiftCache();
    /**
     * Set when the shift was installed through stellar$setBeltScrollingSpriteShift, so the offsets
     * below describe spriteShiftFunc; reset clears it.
     */
    @Unique private boolean stellar$beltShiftKnown;
    @Unique private float stellar$beltBaseUOffset;
    @Unique private float stellar$beltBaseVOffset;
    @Unique private float stellar$beltScrollU;
    @Unique private float stellar$beltScrollV;
    @Shadow(remap = false) private int vertexColor;
    @Shadow(remap = false) private boolean hasCustomOverlay;
    @Shadow(remap = false) private int overlay;
    @Shadow(remap = false) private boolean hasCustomLight;
    @Shadow(remap = false) private int packedLight;
    @Shadow(remap = false) private boolean useLevelLight;

    @Shadow(remap = false) private static void flush(VertexBufferWriter writer, boolean stack, VertexFormat format) { throw new AssertionError(); }

    // Raises CreateBetterFPS' scratch buffer capacity from 48 to 256 vertices.
    @ModifyConstant(method = "<clinit>", constant = @Constant(intValue = 48), require = 1, remap = false)
    private static int stellar$increaseScratchBuffer(int original) { return BATCH_VERTEX_COUNT; }

    // Matches the batch-full check to the enlarged scratch buffer.
    @ModifyConstant(method = "isBufferMax()Z", constant = @Constant(intValue = 48), require = 1, remap = false)
    private static int stellar$increaseBatchVertexCount(int original) { return BATCH_VERTEX_COUNT; }

    /**
     * Installs a scrolling sprite shift from the instance cache and records its parameters for
     * persistent UVs. The base offsets are the target sprite's raw U0/V0 minus the original's:
     * original U0 0.25 and target U0 0.5 give a base U offset of 0.25. The scroll multipliers are
     * kept as given.
     */
    @Override
    public void stellar$setBeltScrollingSpriteShift(
            SpriteShiftEntry entry, float scrollMultiplierU, float scrollMultiplierV) {
        spriteShiftFunc = stellar$spriteShifts.scrolling(entry, scrollMultiplierU, scrollMultiplierV);
        BeltSpriteRawUvAccess original = (BeltSpriteRawUvAccess) entry.getOriginal();
        BeltSpriteRawUvAccess target = (BeltSpriteRawUvAccess) entry.getTarget();
        stellar$beltShiftKnown = true;
        stellar$beltBaseUOffset = target.stellar$getRawU0() - original.stellar$getRawU0();
        stellar$beltBaseVOffset = target.stellar$getRawV0() - original.stellar$getRawV0();
        stellar$beltScrollU = scrollMultiplierU;
        stellar$beltScrollV = scrollMultiplierV;
    }

    // Clears the recorded belt sprite shift whenever the buffer is reset.
    @Inject(method = "reset()Lnet/createmod/catnip/render/SuperByteBuffer;", at = @At("RETURN"), require = 1, remap = false)
    private void stellar$resetPersistentBeltState(CallbackInfoReturnable<SuperByteBuffer> cir) {
        stellar$beltShiftKnown = false;
        stellar$beltBaseUOffset = 0.0F;
        stellar$beltBaseVOffset = 0.0F;
        stellar$beltScrollU = 0.0F;
        stellar$beltScrollV = 0.0F;
    }

    /**
     * Belt-body view of the template mesh; the template object itself serves as the mesh identity,
     * so buffers sharing a template report the same identity.
     */
    @Override public Object stellar$beltMeshIdentity() { return template; }
    @Override public int stellar$beltVertexCount() { return template.vertexCount(); }
    @Override public float stellar$beltX(int vertexIndex) { return template.x(vertexIndex); }
    @Override public float stellar$beltY(int vertexIndex) { return template.y(vertexIndex); }
    @Override public float stellar$beltZ(int vertexIndex) { return template.z(vertexIndex); }
    @Override public float stellar$beltU(int vertexIndex) { return template.u(vertexIndex); }
    @Override public float stellar$beltV(int vertexIndex) { return template.v(vertexIndex); }
    /**
     * Multiplies each 8-bit channel of the template colour by the same channel of vertexColor as
     * (a*b+255)>>>8. For example, 255 by 255 gives 65280>>>8 = 255, 128 by 255 gives 32895>>>8 =
     * 128, and 0 by anything gives 0. Red sits in the low byte and alpha in the high byte, in both
     * input and output.
     */
    @Override public int stellar$beltColor(int vertexIndex) {
        int quad = template.color(vertexIndex), tint = vertexColor;
        int red = ((quad & 255) * (tint & 255) + 255) >>> 8;
        int green = (((quad >>> 8) & 255) * ((tint >>> 8) & 255) + 255) >>> 8;
        int blue = (((quad >>> 16) & 255) * ((tint >>> 16) & 255) + 255) >>> 8;
        int alpha = (((quad >>> 24) & 255) * ((tint >>> 24) & 255) + 255) >>> 8;
        return alpha << 24 | blue << 16 | green << 8 | red;
    }
    /**
     * With a custom light, template and buffer light are combined through
     * SuperByteBuffer.maxLight; otherwise the template value is used as is.
     */
    @Override public int stellar$beltLight(int vertexIndex) {
        int templateLight = template.light(vertexIndex);
        return hasCustomLight ? SuperByteBuffer.maxLight(templateLight, packedLight) : templateLight;
    }
    @Override public int stellar$beltOverlay(int vertexIndex) {
        return hasCustomOverlay ? overlay : template.overlay(vertexIndex);
    }
    @Override public int stellar$beltNormal(int vertexIndex) { return template.normal(vertexIndex); }
    @Override public Matrix4f stellar$beltLocalPose() { return transforms.last().pose(); }
    /**
     * Persistent UVs are possible when there is no sprite shift, or when the shift came through
     * stellar$setBeltScrollingSpriteShift and its offsets are recorded; a shift set any other way
     * yields false.
     */
    @Override public boolean stellar$beltSupportsPersistentUv() { return spriteShiftFunc == null || stellar$beltShiftKnown; }
    @Override public boolean stellar$beltUsesDynamicLevelLight() { return useLevelLight; }
    @Override public int stellar$beltColorKey() { return vertexColor; }
    /**
     * Integer.MIN_VALUE is returned when the buffer has no custom light; the overlay key below
     * follows the same rule.
     */
    @Override public int stellar$beltLightKey() {
        return hasCustomLight ? packedLight : Integer.MIN_VALUE;
    }
    @Override public int stellar$beltOverlayKey() {
        return hasCustomOverlay ? overlay : Integer.MIN_VALUE;
    }
    @Override public float stellar$beltBaseUOffset() { return stellar$beltBaseUOffset; }
    @Override public float stellar$beltBaseVOffset() { return stellar$beltBaseVOffset; }
    @Override public float stellar$beltScrollU() { return stellar$beltScrollU; }
    @Override public float stellar$beltScrollV() { return stellar$beltScrollV; }

    @Override public TemplateMesh stellar$kineticMachineTemplate() { return template; }
    /**
     * Attributes count as static when the tint is -1, meaning every channel is 255, which the
     * multiply in stellar$beltColor leaves unchanged. There must also be no sprite shift and no
     * custom overlay, and a custom light must be set instead of level light.
     */
    @Override
    public boolean stellar$kineticMachineHasStaticAttributes() {
        return vertexColor == -1 && spriteShiftFunc == null && !hasCustomOverlay
                && hasCustomLight && !useLevelLight;
    }
    @Override public int stellar$kineticMachinePackedLight() { return packedLight; }

    /**
     * Records at the head of each renderIntoSodium call whether it is a belt body call; the
     * tangent and flush wrappers below read this flag.
     */
    @Inject(method = "renderIntoSodium(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)Z",
            at = @At("HEAD"), require = 1, remap = false)
    private void stellar$captureBeltBodyCall(
            PoseStack input, VertexConsumer output, CallbackInfoReturnable<Boolean> cir) {
        stellar$beltBodyCall = BeltGeometryRenderContext.captureBodyCall();
    }

    @Inject(method = "renderIntoSodium(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)Z",
            at = @At("RETURN"), require = 1, remap = false)
    private void stellar$releaseBeltBodyCall(
            PoseStack input, VertexConsumer output, CallbackInfoReturnable<Boolean> cir) {
        stellar$beltBodyCall = false;
    }

    /**
     * Replaces Iris' tangent computation in IrisRenderInto. Outside belt body calls it recomputes
     * with template UVs. Inside them, the second int local i is taken as the quad's first vertex
     * index, and quad = i >>> 2 picks a cache slot.
     */
    @WrapOperation(
            method = IRIS_RENDER_INTO,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lnet/irisshaders/iris/vertices/NormalHelper;computeTangent(FFFFFFFFFFFFFFFFFF)I"),
            require = 1, allow = 1, remap = false)
    private int stellar$computeTangentFromCurrentQuad(
            float nx, float ny, float nz,
            float ox, float oy, float oz, float ignoredOu, float ignoredOv,
            float px, float py, float pz, float ignoredPu, float ignoredPv,
            float qx, float qy, float qz, float ignoredQu, float ignoredQv,
            Operation<Integer> original, @Local(ordinal = 1) int i) {
        if (!stellar$beltBodyCall) return stellar$computeCorrectedTangent(original, nx, ny, nz, ox, oy, oz, px, py, pz, qx, qy, qz, i);
        // Belt bodies cache one tangent per template quad in the local frame and transform it by the current normal matrix.
        int quad = i >>> 2; int[] tangents = stellar$localTangents;
        if (tangents == null) {
            // One slot per four vertices, rounded up: 10 vertices give (10 + 3) >>> 2 = 3 slots.
            // The template field is final, so this length fits for the life of the buffer.
            int desiredLength = (template.vertexCount() + 3) >>> 2;
            tangents = new int[desiredLength]; Arrays.fill(tangents, TANGENT_NOT_CACHED); stellar$localTangents = tangents;
        }
        // Indices past the cache fall back to an uncached computation from the transformed
        // arguments.
        if (quad >= tangents.length) return stellar$computeCorrectedTangent(original, nx, ny, nz, ox, oy, oz, px, py, pz, qx, qy, qz, i);
        int tangent = tangents[quad];
        if (tangent == TANGENT_NOT_CACHED) {
            // The local tangent is built from the template's own normal and positions rather than
            // the transformed arguments, so one cached value can be reused under any pose.
            int packedNormal = template.normal(i);
            float localNx = NormI8.unpackX(packedNormal), localNy = NormI8.unpackY(packedNormal), localNz = NormI8.unpackZ(packedNormal);
            tangent = stellar$computeCorrectedTangent(original, localNx, localNy, localNz,
                    template.x(i), template.y(i), template.z(i), template.x(i + 1), template.y(i + 1), template.z(i + 1),
                    template.x(i + 2), template.y(i + 2), template.z(i + 2), i);
            tangents[quad] = tangent;
        }
        // Rotates the cached direction by the current normal matrix and carries its W component
        // over unchanged.
        float tx = PackedNormal.unpackX(tangent), ty = PackedNormal.unpackY(tangent), tz = PackedNormal.unpackZ(tangent);
        float rx = MatrixHelper.transformNormalX(normalMat, tx, ty, tz), ry = MatrixHelper.transformNormalY(normalMat, tx, ty, tz), rz = MatrixHelper.transformNormalZ(normalMat, tx, ty, tz);
        return PackedNormal.pack(rx, ry, rz, PackedNormal.unpackW(tangent));
    }

    // Computes the tangent with the template's own UVs for the quad's first three vertices.
    @Unique
    private int stellar$computeCorrectedTangent(Operation<Integer> original,
            float nx, float ny, float nz, float ox, float oy, float oz, float px, float py, float pz,
            float qx, float qy, float qz, int i) {
        // The caller's UV arguments are dropped and replaced with template UVs at i, i + 1 and i +
        // 2, matching the three positions passed in.
        return original.call(nx, ny, nz, ox, oy, oz, template.u(i), template.v(i),
                px, py, pz, template.u(i + 1), template.v(i + 1),
                qx, qy, qz, template.u(i + 2), template.v(i + 2));
    }

    /**
     * Each render path wraps only its second flush call (ordinal 1); all three wrappers share
     * stellar$deferBeltFlush.
     */
    @WrapOperation(method = IRIS_RENDER_INTO,
            at = @At(value = "INVOKE", target = FLUSH, ordinal = 1, remap = false), require = 1, allow = 1, remap = false)
    private void stellar$deferFinalIrisFlush(VertexBufferWriter writer, boolean reactive,
            VertexFormat format, Operation<Void> original) {
        stellar$deferBeltFlush(writer, reactive, format, original);
    }

    @WrapOperation(method = IRIS_RENDER_SHADOW_INTO,
            at = @At(value = "INVOKE", target = FLUSH, ordinal = 1, remap = false), require = 1, allow = 1, remap = false)
    private void stellar$deferFinalIrisShadowFlush(VertexBufferWriter writer, boolean reactive,
            VertexFormat format, Operation<Void> original) {
        stellar$deferBeltFlush(writer, reactive, format, original);
    }

    @WrapOperation(method = SODIUM_RENDER_INTO,
            at = @At(value = "INVOKE", target = FLUSH, ordinal = 1, remap = false), require = 1, allow = 1, remap = false)
    private void stellar$deferFinalSodiumFlush(VertexBufferWriter writer, boolean reactive,
            VertexFormat format, Operation<Void> original) {
        stellar$deferBeltFlush(writer, reactive, format, original);
    }

    @Unique
    private void stellar$deferBeltFlush(VertexBufferWriter writer, boolean reactive,
            VertexFormat format, Operation<Void> original) {
        // A flush that is not forced, or not from a belt body, first runs any pending forced flush
        // so queued work keeps its order, then flushes exactly as the target would.
        if (!reactive || !stellar$beltBodyCall) {
            stellar$flushPending();
            original.call(writer, reactive, format);
            return;
        }
        // The pending slot holds one writer and format; a belt body using a different pair pushes
        // the old one out before taking the slot.
        if (stellar$pendingWriter != null && (stellar$pendingWriter != writer || stellar$pendingFormat != format)) {
            stellar$flushPending();
        }
        // Belt bodies flush without forcing; the forced flush is handed to the batch, or run now if it declines.
        original.call(writer, false, format);
        // Recorded after the unforced flush so that the later forced flush goes to the same writer
        // and format.
        stellar$pendingWriter = writer;
        stellar$pendingFormat = format;
        if (!BeltGeometryRenderBatch.defer(stellar$pendingFlush)) stellar$flushPending();
    }

    @Unique
    private static void stellar$flushPending() {
        // Clears the slot before calling flush, so each recorded forced flush runs at most once;
        // nothing happens when no flush is pending.
        VertexBufferWriter writer = stellar$pendingWriter;
        VertexFormat format = stellar$pendingFormat;
        stellar$pendingWriter = null;
        stellar$pendingFormat = null;
        if (writer != null) flush(writer, true, format);
    }
}
