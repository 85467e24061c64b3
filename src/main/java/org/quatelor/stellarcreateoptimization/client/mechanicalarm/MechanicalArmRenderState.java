/*
 * Caches, per arm, the pose and normal matrices of each arm part and of the held item, and
 * rebuilds them only when an input changes. update compares the four angles by raw float bits,
 * plus four flags. On any difference it runs Create's ArmRenderer transform chain once on a
 * private PoseStack and captures the matrices after each joint. apply copies one captured part
 * into a caller's stack, and itemPose exposes the item matrix. The first update always rebuilds,
 * because initialized starts false.
 */
package org.quatelor.stellarcreateoptimization.client.mechanicalarm;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmRenderer;

import dev.engine_room.flywheel.lib.transform.TransformStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class MechanicalArmRenderState {

    public enum Part {
        BASE,
        LOWER_BODY,
        UPPER_BODY,
        CLAW,
        UPPER_GRIP,
        LOWER_GRIP,
        ITEM
    }

    private final PoseStack builder = new PoseStack();
    /**
     * One slot per Part ordinal. Each slot is allocated once in the constructor and then
     * overwritten in place on every rebuild.
     */
    private final Matrix4f[] poses = new Matrix4f[Part.values().length];
    private final Matrix3f[] normals = new Matrix3f[Part.values().length];
    /**
     * Saved head frame, so the claw, both grips and the item each start from the same transform.
     */
    private final Matrix4f headPose = new Matrix4f();
    private final Matrix3f headNormal = new Matrix3f();
    private boolean initialized;
    /**
     * Angles are stored as bits for exact comparison. floatToIntBits folds every NaN to one value,
     * while 0.0 and -0.0 differ and so force a rebuild.
     */
    private int baseAngleBits;
    private int lowerArmAngleBits;
    private int upperArmAngleBits;
    private int headAngleBits;
    private boolean ceiling;
    private boolean goggles;
    private boolean hasItem;
    private boolean blockItem;

    public MechanicalArmRenderState() {
        for (int i = 0; i < poses.length; i++) {
            poses[i] = new Matrix4f();
            normals[i] = new Matrix3f();
        }
    }

    public void update(float baseAngle, float lowerArmAngle, float upperArmAngle, float headAngle, boolean ceiling, boolean goggles, boolean hasItem, boolean blockItem) {
        int newBaseAngleBits = Float.floatToIntBits(baseAngle);
        int newLowerArmAngleBits = Float.floatToIntBits(lowerArmAngle);
        int newUpperArmAngleBits = Float.floatToIntBits(upperArmAngle);
        int newHeadAngleBits = Float.floatToIntBits(headAngle);
        if (initialized && baseAngleBits == newBaseAngleBits
            && lowerArmAngleBits == newLowerArmAngleBits
            && upperArmAngleBits == newUpperArmAngleBits
            && headAngleBits == newHeadAngleBits
            && this.ceiling == ceiling
            && this.goggles == goggles
            && this.hasItem == hasItem
            && this.blockItem == blockItem) {
            return;
        }

        baseAngleBits = newBaseAngleBits;
        lowerArmAngleBits = newLowerArmAngleBits;
        upperArmAngleBits = newUpperArmAngleBits;
        headAngleBits = newHeadAngleBits;
        this.ceiling = ceiling;
        this.goggles = goggles;
        this.hasItem = hasItem;
        this.blockItem = blockItem;
        rebuild(baseAngle, lowerArmAngle, upperArmAngle, headAngle);
        initialized = true;
    }

    /**
     * Overwrites the top entry of target in place; it does not push a new entry.
     */
    public void apply(PoseStack target, Part part) {
        PoseStack.Pose targetPose = target.last();
        targetPose.pose().set(poses[part.ordinal()]);
        targetPose.normal().set(normals[part.ordinal()]);
    }

    /**
     * Returns the cached matrix itself, so changing it would alter the item pose until the next
     * rebuild.
     */
    public Matrix4f itemPose() {
        return poses[Part.ITEM.ordinal()];
    }

    private void rebuild(float baseAngle, float lowerArmAngle, float upperArmAngle, float headAngle) {
        // Resetting the top entry to identity makes each rebuild start from the block origin, not
        // from the previous result.
        resetBuilder();
        TransformStack transform = TransformStack.of(builder);
        transform.center();
        if (ceiling) {
            transform.rotateXDegrees(180);
        }
        // Each ArmRenderer step builds on the one before it, so the captures follow the joint
        // chain: base, lower arm, upper arm, head.
        ArmRenderer.transformBase(transform, baseAngle);
        capture(Part.BASE);

        ArmRenderer.transformLowerArm(transform, lowerArmAngle);
        capture(Part.LOWER_BODY);

        ArmRenderer.transformUpperArm(transform, upperArmAngle);
        capture(Part.UPPER_BODY);

        ArmRenderer.transformHead(transform, headAngle);
        captureHeadParts(transform);
    }

    private void captureHeadParts(TransformStack transform) {
        headPose.set(builder.last().pose());
        headNormal.set(builder.last().normal());
        // Only the CLAW capture sees this 180 degree flip, because restore below returns to the
        // saved head frame.
        if (ceiling && goggles) {
            transform.rotateZDegrees(180);
        }
        capture(Part.CLAW);

        restore(headPose, headNormal);
        // The arguments -1 and 1 choose the two opposite grip halves.
        ArmRenderer.transformClawHalf(transform, hasItem, blockItem, -1);
        capture(Part.UPPER_GRIP);

        restore(headPose, headNormal);
        ArmRenderer.transformClawHalf(transform, hasItem, blockItem, 1);
        capture(Part.LOWER_GRIP);

        restore(headPose, headNormal);
        transform.rotateXDegrees(90);
        // Block items sit lower and smaller, at -0.5625 with scale 0.5; other items use -0.625
        // with scale 0.625.
        builder.translate(0, blockItem ? -0.5625 : -0.625, 0);
        float itemScale = blockItem ? 0.5f : 0.625f;
        builder.scale(itemScale, itemScale, itemScale);
        capture(Part.ITEM);
    }

    private void capture(Part part) {
        poses[part.ordinal()].set(builder.last().pose());
        normals[part.ordinal()].set(builder.last().normal());
    }

    private void restore(Matrix4f pose, Matrix3f normal) {
        builder.last().pose().set(pose);
        builder.last().normal().set(normal);
    }

    private void resetBuilder() {
        builder.last().pose().identity();
        builder.last().normal().identity();
    }

}
