/*
 * Static checks that decide which Create kinetic block entities and which transformation matrices
 * qualify for the kinetic VBO handling. Machine checks compare the exact runtime class with ==, so
 * subclasses never qualify. Pose checks come in two tiers: supportsInstancePose accepts any
 * finite, affine, invertible matrix, and supportsRigidInstancePose additionally requires the 3x3
 * part to be a pure rotation. vertexBytes sizes buffers in long arithmetic.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlockEntity;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;
import com.simibubi.create.content.kinetics.drill.DrillBlockEntity;
import com.simibubi.create.content.kinetics.millstone.MillstoneBlockEntity;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.BracketedKineticBlockEntity;

import org.joml.Matrix4f;

public final class KineticVboPolicy {
    /**
     * Tolerance for the affine bottom-row test in supportsInstancePose.
     */
    private static final float AFFINE_EPSILON = 1.0E-4F;
    /**
     * Looser tolerance, used for the squared axis lengths, the dot products and the determinant in
     * the rigid test.
     */
    private static final float RIGID_EPSILON = 0.001F;
    /**
     * Determinants at or below this magnitude count as singular. For example, a pose scaled by
     * 0.001 on every axis has determinant 1e-9 and is rejected.
     */
    private static final float MIN_ABS_DETERMINANT = 1.0E-8F;

    private KineticVboPolicy() {
    }

    /**
     * Besides the exact class match, the block state must be a cogwheel or a large cogwheel, so
     * other blocks using this class are not counted.
     */
    public static boolean isStockCogwheel(KineticBlockEntity blockEntity) {
        return blockEntity.getClass() == BracketedKineticBlockEntity.class
                && (AllBlocks.COGWHEEL.has(blockEntity.getBlockState())
                || AllBlocks.LARGE_COGWHEEL.has(blockEntity.getBlockState()));
    }

    public static boolean isStockDrill(KineticBlockEntity blockEntity) {
        return blockEntity.getClass() == DrillBlockEntity.class;
    }

    public static boolean isStockDeployer(KineticBlockEntity blockEntity) {
        return blockEntity.getClass() == DeployerBlockEntity.class;
    }

    public static boolean isStockSaw(KineticBlockEntity blockEntity) {
        return blockEntity.getClass() == SawBlockEntity.class;
    }

    /**
     * Exact-class whitelist of machine block entities. Mixer, press and crafter are listed here
     * but not in usesRigidMachineInstancing.
     */
    static boolean supportsKineticMachineType(Class<?> type) {
        return type == MechanicalMixerBlockEntity.class
                || type == MechanicalPressBlockEntity.class
                || type == MechanicalCrafterBlockEntity.class
                || type == MillstoneBlockEntity.class
                || type == PumpBlockEntity.class
                || type == DrillBlockEntity.class
                || type == DeployerBlockEntity.class
                || type == SawBlockEntity.class;
    }

    static boolean usesRigidMachineInstancing(Class<?> type) {
        return type == MillstoneBlockEntity.class
                || type == PumpBlockEntity.class
                || type == DrillBlockEntity.class
                || type == DeployerBlockEntity.class
                || type == SawBlockEntity.class;
    }

    /**
     * JOML names elements mColumnRow, so m03, m13 and m23 form the bottom row; together with m33
     * they must be 0, 0, 0, 1 for an affine transform. Translation in m30 to m32 only has to be
     * finite.
     */
    static boolean supportsInstancePose(Matrix4f pose) {
        if (!finite(pose.m00(), pose.m01(), pose.m02(), pose.m03())
                || !finite(pose.m10(), pose.m11(), pose.m12(), pose.m13())
                || !finite(pose.m20(), pose.m21(), pose.m22(), pose.m23())
                || !finite(pose.m30(), pose.m31(), pose.m32(), pose.m33())) {
            return false;
        }
        if (!near(pose.m03(), 0.0F)
                || !near(pose.m13(), 0.0F)
                || !near(pose.m23(), 0.0F)
                || !near(pose.m33(), 1.0F)) {
            return false;
        }

        // Determinant of the upper-left 3x3 block, expanded along column 0. A value near zero
        // means the pose flattens geometry onto a plane or a line.
        float determinant = pose.m00() * (pose.m11() * pose.m22() - pose.m21() * pose.m12())
                - pose.m10() * (pose.m01() * pose.m22() - pose.m21() * pose.m02())
                + pose.m20() * (pose.m01() * pose.m12() - pose.m11() * pose.m02());
        return Float.isFinite(determinant) && Math.abs(determinant) > MIN_ABS_DETERMINANT;
    }

    /**
     * Rigid means every basis column has unit length, the columns are mutually perpendicular and
     * the determinant is +1, which is a rotation plus translation. A uniform scale of 2 passes
     * supportsInstancePose but gives squared lengths of 4 here and fails; a mirror gives
     * determinant -1 and also fails.
     */
    public static boolean supportsRigidInstancePose(Matrix4f pose) {
        if (!supportsInstancePose(pose)) {
            return false;
        }

        // Squared lengths of the transformed X, Y and Z axes, which are the matrix columns.
        float xLengthSquared = pose.m00() * pose.m00() + pose.m01() * pose.m01() + pose.m02() * pose.m02();
        float yLengthSquared = pose.m10() * pose.m10() + pose.m11() * pose.m11() + pose.m12() * pose.m12();
        float zLengthSquared = pose.m20() * pose.m20() + pose.m21() * pose.m21() + pose.m22() * pose.m22();
        // Pairwise dot products of the columns; each must be about zero for the axes to be
        // perpendicular.
        float xy = pose.m00() * pose.m10() + pose.m01() * pose.m11() + pose.m02() * pose.m12();
        float xz = pose.m00() * pose.m20() + pose.m01() * pose.m21() + pose.m02() * pose.m22();
        float yz = pose.m10() * pose.m20() + pose.m11() * pose.m21() + pose.m12() * pose.m22();
        float determinant = pose.m00() * (pose.m11() * pose.m22() - pose.m21() * pose.m12())
                - pose.m10() * (pose.m01() * pose.m22() - pose.m21() * pose.m02())
                + pose.m20() * (pose.m01() * pose.m12() - pose.m11() * pose.m02());
        return nearRigid(xLengthSquared, 1.0F)
                && nearRigid(yLengthSquared, 1.0F)
                && nearRigid(zLengthSquared, 1.0F)
                && nearRigid(xy, 0.0F)
                && nearRigid(xz, 0.0F)
                && nearRigid(yz, 0.0F)
                && nearRigid(determinant, 1.0F);
    }

    /**
     * The product is taken in long so large buffers do not wrap: 70,000,000 vertices at stride 32
     * give 2,240,000,000 bytes, which is past Integer.MAX_VALUE.
     */
    public static long vertexBytes(int vertexCount, int stride) {
        if (vertexCount < 0 || stride < 0) {
            throw new IllegalArgumentException("vertexCount and stride must be non-negative");
        }
        return (long) vertexCount * stride;
    }

    private static boolean finite(float a, float b, float c, float d) {
        return Float.isFinite(a) && Float.isFinite(b) && Float.isFinite(c) && Float.isFinite(d);
    }

    private static boolean near(float value, float expected) {
        return Math.abs(value - expected) <= AFFINE_EPSILON;
    }

    private static boolean nearRigid(float value, float expected) {
        return Float.isFinite(value) && Math.abs(value - expected) <= RIGID_EPSILON;
    }
}
