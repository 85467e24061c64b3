package org.quatelor.stellarcreateoptimization.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.ShadeSeparatingSuperByteBuffer;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticMachineVboSource;
import org.quatelor.stellarcreateoptimization.client.waterwheel.WaterWheelVboCache;

@Mixin(ShadeSeparatingSuperByteBuffer.class)
public abstract class ShadeSeparatingSuperByteBufferWaterWheelMixin implements KineticMachineVboSource {

    @Shadow(remap = false)
    @Final
    private TemplateMesh template;

    @Shadow(remap = false)
    private float r;

    @Shadow(remap = false)
    private float g;

    @Shadow(remap = false)
    private float b;

    @Shadow(remap = false)
    private float a;

    @Shadow(remap = false)
    private SuperByteBuffer.SpriteShiftFunc spriteShiftFunc;

    @Shadow(remap = false)
    private boolean hasCustomOverlay;

    @Shadow(remap = false)
    private boolean hasCustomLight;

    @Shadow(remap = false)
    private int packedLight;

    @Shadow(remap = false)
    private boolean useLevelLight;

    /**
     * When buildAndQueue returns true, the water wheel cache has taken this buffer and the
     * original vertex writing is skipped. When it returns false, the buffer renders as usual.
     */
    @Inject(
            method = "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void stellar$buildPersistentWaterWheelVbo(
            PoseStack poseStack,
            VertexConsumer consumer,
            CallbackInfo ci
    ) {
        SuperByteBuffer self = (SuperByteBuffer) (Object) this;
        if (WaterWheelVboCache.buildAndQueue(self, this.template, -1, poseStack, consumer)) {
            ci.cancel();
        }
    }

    @Override
    public TemplateMesh stellar$kineticMachineTemplate() {
        return this.template;
    }

    /**
     * The attributes count as static only with exactly white, opaque colour, no sprite shift, no
     * custom overlay, a custom packed light and no level light lookup. This means the light is
     * fixed by packedLight.
     */
    @Override
    public boolean stellar$kineticMachineHasStaticAttributes() {
        return this.r == 1.0f
                && this.g == 1.0f
                && this.b == 1.0f
                && this.a == 1.0f
                && this.spriteShiftFunc == null
                && !this.hasCustomOverlay
                && this.hasCustomLight
                && !this.useLevelLight;
    }

    /**
     * Meaningful only when hasCustomLight is set, which stellar$kineticMachineHasStaticAttributes
     * requires.
     */
    @Override
    public int stellar$kineticMachinePackedLight() {
        return this.packedLight;
    }
}
