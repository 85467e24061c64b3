package org.quatelor.stellarcreateoptimization.mixin.client.belt;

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
 * Exposes the template mesh and per-draw state to the belt body VBO path. It also records
 * parameters of the belt's scrolling sprite shift.
 */
@Mixin(ShadeSeparatingSuperByteBuffer.class)
public abstract class ShadeSeparatingSuperByteBufferBeltMixin implements BeltSpriteShiftCacheAccess, BeltBodyVboSource {
    @Shadow(remap = false) @Final private TemplateMesh template;
    @Shadow(remap = false) @Final private PoseStack transforms;
    @Shadow(remap = false) private float r;
    @Shadow(remap = false) private float g;
    @Shadow(remap = false) private float b;
    @Shadow(remap = false) private float a;
    @Shadow(remap = false) private boolean disableDiffuse;
    @Shadow(remap = false) private SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;
    @Shadow(remap = false) private boolean hasCustomOverlay;
    @Shadow(remap = false) private int overlay;
    @Shadow(remap = false) private boolean hasCustomLight;
    @Shadow(remap = false) private int packedLight;
    @Shadow(remap = false) private boolean useLevelLight;

    @Unique private final BeltSpriteShiftCache stellar$spriteShifts = new BeltSpriteShiftCache();
    @Unique private boolean stellar$beltShiftKnown;
    @Unique private float stellar$beltBaseUOffset;
    @Unique private float stellar$beltBaseVOffset;
    @Unique private float stellar$beltScrollU;
    @Unique private float stellar$beltScrollV;

    /**
     * Installs a cached scrolling function and records the raw UV offset from the original sprite
     * to the target. For example, original u0 0.25 and target u0 0.5 give a base U offset of 0.25.
     */
    @Override
    public void stellar$setBeltScrollingSpriteShift(SpriteShiftEntry entry, float speedU, float speedV) {
        this.spriteShiftFunc = this.stellar$spriteShifts.scrolling(entry, speedU, speedV);
        BeltSpriteRawUvAccess original = (BeltSpriteRawUvAccess) entry.getOriginal();
        BeltSpriteRawUvAccess target = (BeltSpriteRawUvAccess) entry.getTarget();
        this.stellar$beltShiftKnown = true;
        this.stellar$beltBaseUOffset = target.stellar$getRawU0() - original.stellar$getRawU0();
        this.stellar$beltBaseVOffset = target.stellar$getRawV0() - original.stellar$getRawV0();
        this.stellar$beltScrollU = speedU;
        this.stellar$beltScrollV = speedV;
    }

    /**
     * Cleared on reset so a reused buffer never reports a shift from an earlier draw.
     */
    @Inject(method = "reset()Lnet/createmod/catnip/render/SuperByteBuffer;",
            remap = false,
            at = @At("RETURN"),
            require = 1)
    private void stellar$resetPersistentBeltState(CallbackInfoReturnable<SuperByteBuffer> cir) {
        this.stellar$beltShiftKnown = false;
        this.stellar$beltBaseUOffset = 0f;
        this.stellar$beltBaseVOffset = 0f;
        this.stellar$beltScrollU = 0f;
        this.stellar$beltScrollV = 0f;
    }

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

    /**
     * Custom light never darkens the template. maxLight keeps the brighter of the two values.
     */
    @Override
    public int stellar$beltLight(int vertex) {
        int templateLight = this.template.light(vertex);
        return this.hasCustomLight
                ? SuperByteBuffer.maxLight(templateLight, this.packedLight)
                : templateLight;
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
     * Persistent UV needs fully white, opaque colour and diffuse that is disabled or handled by a
     * shader pack. The sprite shift must be absent or set through
     * stellar$setBeltScrollingSpriteShift. Any other shift function disqualifies it.
     */
    @Override
    public boolean stellar$beltSupportsPersistentUv() {
        boolean neutralColor = this.r == 1f && this.g == 1f && this.b == 1f && this.a == 1f;
        boolean diffuseMatchesShader = this.disableDiffuse || ShadersModHelper.isShaderPackInUse();
        return neutralColor && diffuseMatchesShader && (this.spriteShiftFunc == null || this.stellar$beltShiftKnown);
    }

    @Override
    public boolean stellar$beltUsesDynamicLevelLight() {
        return this.useLevelLight;
    }

    @Override
    public int stellar$beltColorKey() {
        // Constant, because stellar$beltSupportsPersistentUv already rejects any non-neutral
        // colour.
        return Integer.MIN_VALUE;
    }

    @Override
    public int stellar$beltLightKey() {
        // Integer.MIN_VALUE marks "use template values" here and in the overlay key.
        return this.hasCustomLight ? this.packedLight : Integer.MIN_VALUE;
    }

    @Override
    public int stellar$beltOverlayKey() {
        return this.hasCustomOverlay ? this.overlay : Integer.MIN_VALUE;
    }

    @Override
    public float stellar$beltBaseUOffset() {
        return this.stellar$beltBaseUOffset;
    }

    @Override
    public float stellar$beltBaseVOffset() {
        return this.stellar$beltBaseVOffset;
    }

    @Override
    public float stellar$beltScrollU() {
        return this.stellar$beltScrollU;
    }

    @Override
    public float stellar$beltScrollV() {
        return this.stellar$beltScrollV;
    }
}
