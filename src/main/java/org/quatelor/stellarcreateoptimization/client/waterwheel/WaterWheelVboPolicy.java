/*
 * Decides which kinetic block entities and render poses the VBO path may handle, and computes
 * vertex buffer sizes. The type predicates compare exact runtime classes, so subclasses of the
 * listed Create block entities never match. Poses are checked in two tiers: supportsInstancePose
 * requires finite entries, no projective part and an invertible basis, and
 * supportsRigidInstancePose additionally requires that basis to be a proper rotation. vertexBytes
 * is the size calculation the Iris builder uses before allocating.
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
import com.simibubi.create.content.kinetics.simpleRelays.BracketedKineticBlockEntity;

import org.joml.Matrix4f;

public final class WaterWheelVboPolicy {
    /**
     * AFFINE_EPSILON bounds the affine-row check, RIGID_EPSILON bounds the rotation checks, and
     * MIN_ABS_DETERMINANT is the smallest basis determinant treated as invertible.
     */
    private static final float AFFINE_EPSILON = 0.0001F;
    private static final float RIGID_EPSILON = 0.001F;
    private static final float MIN_ABS_DETERMINANT = 0.00000001F;

    private WaterWheelVboPolicy() {
    }

    /**
     * Accepts only the exact BracketedKineticBlockEntity class, and only when its block state is a
     * small or large cogwheel.
     */
    public static boolean isStockCogwheel(KineticBlockEntity blockEntity) {
        return blockEntity.getClass() == BracketedKineticBlockEntity.class
            && (AllBlocks.COGWHEEL.has(blockEntity.getBlockState()) || AllBlocks.LARGE_COGWHEEL.has(blockEntity.getBlockState()));
    }

    /**
     * Exact-class checks: subclasses of the stock Create block entities are not accepted.
     */
    public static boolean isStockDrill(KineticBlockEntity blockEntity) {
        return blockEntity.getClass() == DrillBlockEntity.class;
    }

    public static boolean isStockDeployer(KineticBlockEntity blockEntity) {
        return blockEntity.getClass() == DeployerBlockEntity.class;
    }

    static boolean supportsKineticMachineType(Class<?> type) {
        return type == MechanicalMixerBlockEntity.class
            || type == MechanicalPressBlockEntity.class
            || type == MechanicalCrafterBlockEntity.class
            || type == MillstoneBlockEntity.class
            || type == PumpBlockEntity.class
            || type == DrillBlockEntity.class
            || type == DeployerBlockEntity.class;
    }

    /**
     * This is a subset of supportsKineticMachineType: the mixer, press and crafter are supported
     * but not instanced rigidly.
     */
    static boolean usesRigidMachineInstancing(Class<?> type) {
        return type == MillstoneBlockEntity.class
            || type == PumpBlockEntity.class
            || type == DrillBlockEntity.class
            || type == DeployerBlockEntity.class;
    }

    /**
     * In JOML, m03, m13 and m23 form the bottom row, so requiring them near 0 and m33 near 1
     * rejects projective matrices.
     */
    static boolean supportsInstancePose(Matrix4f pose) {
        if (!finite(pose.m00(), pose.m01(), pose.m02(), pose.m03())
            || !finite(pose.m10(), pose.m11(), pose.m12(), pose.m13())
            || !finite(pose.m20(), pose.m21(), pose.m22(), pose.m23())
            || !finite(pose.m30(), pose.m31(), pose.m32(), pose.m33())
            || !near(pose.m03(), 0.0F)
            || !near(pose.m13(), 0.0F)
            || !near(pose.m23(), 0.0F)
            || !near(pose.m33(), 1.0F)) {
            return false;
        }

        // This is the determinant of the upper 3×3 basis; a uniform scale of 0.001 gives 1e-9,
        // which is below MIN_ABS_DETERMINANT and is rejected, while mirrored poses with a negative
        // determinant still pass.
        float determinant =
            pose.m00() * (pose.m11() * pose.m22() - pose.m21() * pose.m12())
            - pose.m10() * (pose.m01() * pose.m22() - pose.m21() * pose.m02())
            + pose.m20() * (pose.m01() * pose.m12() - pose.m11() * pose.m02());
        return Float.isFinite(determinant) && Math.abs(determinant) > MIN_ABS_DETERMINANT;
    }

    /**
     * A stricter predicate than {@link #supportsInstancePose}: the upper-left basis must also be
     * a proper rigid rotation (unit, mutually orthogonal axes with determinant 1).
     */
    static boolean supportsRigidInstancePose(Matrix4f pose) {
        if (!supportsInstancePose(pose)) {
            return false;
        }
        // m00 to m02 is the first column, so these are the squared lengths of the three basis axes
        // and their pairwise dot products; a scale of 2 gives a squared length of 4 and fails.
        float xLengthSquared = pose.m00() * pose.m00() + pose.m01() * pose.m01() + pose.m02() * pose.m02();
        float yLengthSquared = pose.m10() * pose.m10() + pose.m11() * pose.m11() + pose.m12() * pose.m12();
        float zLengthSquared = pose.m20() * pose.m20() + pose.m21() * pose.m21() + pose.m22() * pose.m22();
        float xy = pose.m00() * pose.m10() + pose.m01() * pose.m11() + pose.m02() * pose.m12();
        float xz = pose.m00() * pose.m20() + pose.m01() * pose.m21() + pose.m02() * pose.m22();
        float yz = pose.m10() * pose.m20() + pose.m11() * pose.m21() + pose.m12() * pose.m22();
        float determinant =
            pose.m00() * (pose.m11() * pose.m22() - pose.m21() * pose.m12())
            - pose.m10() * (pose.m01() * pose.m22() - pose.m21() * pose.m02())
            + pose.m20() * (pose.m01() * pose.m12() - pose.m11() * pose.m02());
        // A reflection passes the length and orthogonality tests but has a determinant of -1, so
        // it fails the last test.
        return nearRigid(xLengthSquared, 1.0F)
            && nearRigid(yLengthSquared, 1.0F)
            && nearRigid(zLengthSquared, 1.0F)
            && nearRigid(xy, 0.0F)
            && nearRigid(xz, 0.0F)
            && nearRigid(yz, 0.0F)
            && nearRigid(determinant, 1.0F);
    }

    /**
     * Multiplies in long so that large counts do not overflow; rejecting sizes above int range is
     * left to the caller, as build does.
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
