// Stand-in for Catnip's DefaultSuperByteBuffer (net.createmod.catnip.render): the fields and members the belt mixin shadows; draws nothing.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;

import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Matrix3fc;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector4f;

public class DefaultSuperByteBuffer implements SuperByteBuffer {
    protected ByteBuffer template;
    protected int formatSize;
    protected PoseStack transforms = new PoseStack();
    protected boolean shouldColor;
    protected int r;
    protected int g;
    protected int b;
    protected int a;
    protected SpriteShiftFunc spriteShiftFunc;
    protected boolean useWorldLight;
    protected Matrix4f lightTransform;
    protected boolean hasCustomLight;
    protected int packedLightCoordinates;
    protected boolean hybridLight;
    protected boolean hasOverlay;
    protected int overlay;
    protected boolean fullNormalTransform;
    private final ShiftOutput shiftOutput = new ShiftOutput();

    public DefaultSuperByteBuffer(ByteBuffer template, int formatSize) {
        this.template = template;
        this.formatSize = formatSize;
    }

    private static int getLight(Level level, Vector4f pos) {
        // Catnip samples the level's packed light at pos; here every lookup gives zero.
        return 0;
    }

    @Override
    public void renderInto(PoseStack input, VertexConsumer builder) {
        // Catnip writes each transformed, coloured and lit vertex of template into builder before
        // this reset; here only the reset runs, so transforms, colour, light and overlay set since
        // the last reset are dropped unseen.
        reset();
    }

    @Override
    public DefaultSuperByteBuffer reset() {
        transforms = new PoseStack();
        shouldColor = false;
        spriteShiftFunc = null;
        hasCustomLight = false;
        hasOverlay = false;
        return this;
    }

    @Override
    public PoseStack getTransforms() {
        return transforms;
    }

    @Override
    public SuperByteBuffer light(int packedLight) {
        hasCustomLight = true;
        packedLightCoordinates = packedLight;
        return this;
    }

    @Override
    public SuperByteBuffer overlay(int packedOverlay) {
        hasOverlay = true;
        overlay = packedOverlay;
        return this;
    }

    @Override
    public SuperByteBuffer color(int color) {
        shouldColor = true;
        r = color >> 16 & 0xFF;
        g = color >> 8 & 0xFF;
        b = color & 0xFF;
        a = color >>> 24;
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
