// Stand-in for Catnip's ShadeSeparatingSuperByteBuffer (net.createmod.catnip.render): the fields the renderInto mixins shadow; draws nothing.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;

public class ShadeSeparatingSuperByteBuffer implements SuperByteBuffer {
    private final TemplateMesh template;
    private final PoseStack transforms = new PoseStack();
    private float r = 1.0F;
    private float g = 1.0F;
    private float b = 1.0F;
    private float a = 1.0F;
    private boolean disableDiffuse;
    private SpriteShiftFunc spriteShiftFunc;
    private boolean hasCustomOverlay;
    private int overlay;
    private boolean hasCustomLight;
    private int packedLight;
    private boolean useLevelLight;
    private net.minecraft.world.level.BlockAndTintGetter levelWithLight;
    private org.joml.Matrix4f lightTransform;

    public ShadeSeparatingSuperByteBuffer(TemplateMesh template) {
        this.template = template;
    }

    @Override
    public void renderInto(PoseStack input, VertexConsumer builder) {
    }

    @Override
    public PoseStack getTransforms() {
        return transforms;
    }

    @Override
    public SuperByteBuffer reset() {
        return this;
    }

    @Override
    public SuperByteBuffer light(int packedLight) {
        return this;
    }

    @Override
    public SuperByteBuffer overlay(int packedOverlay) {
        return this;
    }

    @Override
    public SuperByteBuffer translate(float x, float y, float z) {
        transforms.translate(x, y, z);
        return this;
    }

    @Override
    public SuperByteBuffer rotate(Quaternionf quaternion) {
        transforms.mulPose(quaternion);
        return this;
    }

    @Override
    public SuperByteBuffer color(int color) {
        return this;
    }

    @Override
    public SuperByteBuffer transform(PoseStack transforms) {
        return this;
    }
}
