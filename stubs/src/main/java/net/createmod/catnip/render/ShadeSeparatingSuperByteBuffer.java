// Stand-in for Catnip's ShadeSeparatingSuperByteBuffer (net.createmod.catnip.render): the fields the renderInto mixins shadow; draws nothing.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3fc;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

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

    /**
     * Returns this without clearing the transforms, unlike Catnip, which resets the transforms and
     * the color, light and overlay settings.
     */
    @Override
    public SuperByteBuffer reset() {
        return this;
    }

    /**
     * Ignores the value here; Catnip stores it and marks the light as custom.
     */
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
    public SuperByteBuffer rotate(Quaternionfc quaternion) {
        PoseStack.Pose pose = transforms.last();
        pose.pose().rotate(quaternion);
        pose.normal().rotate(quaternion);
        return this;
    }

    @Override
    public SuperByteBuffer scale(float x, float y, float z) {
        transforms.scale(x, y, z);
        return this;
    }

    @Override
    public SuperByteBuffer color(int color) {
        return this;
    }

    @Override
    public SuperByteBuffer mulPose(Matrix4fc pose) {
        transforms.last().pose().mul(pose);
        return this;
    }

    @Override
    public SuperByteBuffer mulNormal(Matrix3fc normal) {
        transforms.last().normal().mul(normal);
        return this;
    }

    @Override
    public SuperByteBuffer pushPose() {
        transforms.pushPose();
        return this;
    }

    @Override
    public SuperByteBuffer popPose() {
        transforms.popPose();
        return this;
    }
}
