package org.quatelor.stellarcreateoptimization.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import net.createmod.catnip.render.ShadeSeparatingSuperByteBuffer;
import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboSource;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteRawUvAccess;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteShiftCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteShiftCacheAccess;

/**
 * Exposes the template mesh and render state to the belt VBO path. It also records a belt
 * scrolling sprite shift as plain offsets, so the shift can be reproduced without calling
 * spriteShiftFunc.
 */
@Mixin(value = ShadeSeparatingSuperByteBuffer.class, remap = false)
public abstract class ShadeSeparatingSuperByteBufferBeltMixin implements BeltSpriteShiftCacheAccess, BeltBodyVboSource {

    @Shadow @Final private TemplateMesh template;
    @Shadow @Final private PoseStack transforms;
    @Shadow private float r;
    @Shadow private float g;
    @Shadow private float b;
    @Shadow private float a;
    @Shadow private boolean disableDiffuse;
    @Shadow private SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;
    @Shadow private boolean hasCustomOverlay;
    @Shadow private int overlay;
    @Shadow private boolean hasCustomLight;
    @Shadow private int packedLight;
    @Shadow private boolean useLevelLight;

    @Unique private final BeltSpriteShiftCache stellar$spriteShifts = new BeltSpriteShiftCache();
    @Unique private boolean stellar$beltShiftKnown;
    @Unique private float stellar$beltBaseUOffset;
    @Unique private float stellar$beltBaseVOffset;
    @Unique private float stellar$beltScrollU;
    @Unique private float stellar$beltScrollV;

    @Override
    public void stellar$setBeltScrollingSpriteShift(SpriteShiftEntry entry, float scrollU, float scrollV) {
        // The shift function comes from the per-buffer cache. The offsets below are recorded
        // alongside it, so stellar$beltSupportsPersistentUv accepts this function while still
        // rejecting shifts set any other way.
        spriteShiftFunc = stellar$spriteShifts.scrolling(entry, scrollU, scrollV);
        BeltSpriteRawUvAccess original = (BeltSpriteRawUvAccess) entry.getOriginal();
        BeltSpriteRawUvAccess target = (BeltSpriteRawUvAccess) entry.getTarget();
        stellar$beltShiftKnown = true;
        // Base offset is target minus original raw U0. For example, an original at 0.25 and a
        // target at 0.5 give 0.25. V is handled the same way on the next line.
        stellar$beltBaseUOffset = target.stellar$getRawU0() - original.stellar$getRawU0();
        stellar$beltBaseVOffset = target.stellar$getRawV0() - original.stellar$getRawV0();
        stellar$beltScrollU = scrollU;
        stellar$beltScrollV = scrollV;
    }

    /**
     * Runs after reset returns, so a reused buffer does not keep the offsets or the known flag
     * from an earlier belt shift.
     */
    @Inject(method = "reset()Lnet/createmod/catnip/render/SuperByteBuffer;", at = @At("RETURN"), remap = false, require = 1)
    private void stellar$resetPersistentBeltState(CallbackInfoReturnable<SuperByteBuffer> cir) {
        stellar$beltShiftKnown = false;
        stellar$beltBaseUOffset = 0.0f;
        stellar$beltBaseVOffset = 0.0f;
        stellar$beltScrollU = 0.0f;
        stellar$beltScrollV = 0.0f;
    }

    /**
     * The template instance itself is the identity, so buffers sharing one template share it.
     */
    @Override
    public Object stellar$beltMeshIdentity() {
        return this.template;
    }

    @Override
    public int stellar$beltVertexCount() {
        return this.template.vertexCount();
    }

    @Override
    public float stellar$beltX(int vertex) {
        return this.template.x(vertex);
    }

    @Override
    public float stellar$beltY(int vertex) {
        return this.template.y(vertex);
    }

    @Override
    public float stellar$beltZ(int vertex) {
        return this.template.z(vertex);
    }

    @Override
    public float stellar$beltU(int vertex) {
        return this.template.u(vertex);
    }

    @Override
    public float stellar$beltV(int vertex) {
        return this.template.v(vertex);
    }

    @Override
    public int stellar$beltColor(int vertex) {
        return this.template.color(vertex);
    }

    @Override
    public int stellar$beltLight(int vertex) {
        // With a custom light, the template light is combined with packedLight through
        // SuperByteBuffer.maxLight. Otherwise the template value is used as is.
        int templateLight = this.template.light(vertex);
        return this.hasCustomLight ? SuperByteBuffer.maxLight(templateLight, this.packedLight) : templateLight;
    }

    @Override
    public int stellar$beltOverlay(int vertex) {
        return this.hasCustomOverlay ? this.overlay : this.template.overlay(vertex);
    }

    @Override
    public int stellar$beltNormal(int vertex) {
        return this.template.normal(vertex);
    }

    @Override
    public Matrix4f stellar$beltLocalPose() {
        return this.transforms.last().pose();
    }

    /**
     * Persistent UVs require all of the following: exactly white, opaque colour; diffuse disabled
     * or a shader pack in use; and either no sprite shift or one recorded by
     * stellar$setBeltScrollingSpriteShift.
     */
    @Override
    public boolean stellar$beltSupportsPersistentUv() {
        boolean neutralColor = this.r == 1.0f && this.g == 1.0f && this.b == 1.0f && this.a == 1.0f;
        boolean diffuseMatchesShader = this.disableDiffuse || ShadersModHelper.isShaderPackInUse();
        return neutralColor && diffuseMatchesShader && (this.spriteShiftFunc == null || stellar$beltShiftKnown);
    }

    @Override
    public boolean stellar$beltUsesDynamicLevelLight() {
        return this.useLevelLight;
    }

    @Override
    public int stellar$beltColorKey() {
        // Colour does not vary among buffers accepted by stellar$beltSupportsPersistentUv, since
        // only white passes, so one constant key is returned.
        return Integer.MIN_VALUE;
    }

    @Override
    public int stellar$beltLightKey() {
        // Integer.MIN_VALUE stands for "no custom light". The overlay key below uses the same
        // convention.
        return this.hasCustomLight ? this.packedLight : Integer.MIN_VALUE;
    }

    @Override
    public int stellar$beltOverlayKey() {
        return this.hasCustomOverlay ? this.overlay : Integer.MIN_VALUE;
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
}
