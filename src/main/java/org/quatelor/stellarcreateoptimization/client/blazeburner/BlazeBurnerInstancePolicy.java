/*
 * Decides when a Blaze Burner can be drawn as a plain instance, and packs its 4x4 pose into a
 * 12-float compact form for instance data. A pose that passes supportsRigidPose loses nothing when
 * writeCompactPose drops its bottom row. The two other writers build the same layout for a base
 * pose shifted along its own Y axis, or for a base pose applied to a local compact pose, without
 * creating temporary matrices. Phase buckets map a hash onto 25 slots and back to a signed
 * residue.
 */
package org.quatelor.stellarcreateoptimization.client.blazeburner;

import org.joml.Matrix4f;

public final class BlazeBurnerInstancePolicy {
    /**
     * Float count of one compact pose, matching the twelve slots each write method fills from
     * offset to offset + 11.
     */
    public static final int FLOATS_PER_INSTANCE = 12;

    public static final int PHASE_RESIDUE_RADIUS = 12;
    /**
     * Residues run from -12 to 12, so this is 25.
     */
    public static final int PHASE_BUCKETS = PHASE_RESIDUE_RADIUS * 2 + 1;

    private static final float AFFINE_EPSILON = 1.0E-4f;
    private static final float RIGID_EPSILON = 1.0E-3f;

    private BlazeBurnerInstancePolicy() {
    }

    /**
     * True only when the flame is not dynamic and neither goggles nor hat are drawn; any one of
     * the three rules out the direct static path.
     */
    public static boolean supportsDirectStaticState(boolean dynamicFlame, boolean drawGoggles, boolean drawHat) {
        return !dynamicFlame && !drawGoggles && !drawHat;
    }

    // Maps the signed remainder (-12..12) onto a non-negative bucket index (0..24).
    public static int phaseBucket(int positionHash) {
        // Java's % keeps the sign of the dividend, so a hash of -27 gives -1 and bucket 11, while
        // 40 gives 1 and bucket 13; the +12 shift already covers negative remainders without
        // Math.floorMod.
        return positionHash % (PHASE_RESIDUE_RADIUS + 1) + PHASE_RESIDUE_RADIUS;
    }

    /**
     * Undoes the +12 shift of phaseBucket, so bucket 11 returns -1; the result equals positionHash
     * % 13, not the hash itself, and buckets outside 0..24 throw.
     */
    public static int phaseResidue(int bucket) {
        if (bucket < 0 || bucket >= PHASE_BUCKETS) {
            throw new IndexOutOfBoundsException("Invalid Blaze Burner phase bucket: " + bucket);
        }
        return bucket - PHASE_RESIDUE_RADIUS;
    }

    public static boolean supportsRigidPose(Matrix4f pose) {
        // JOML matrices are column-major, so mXY is column X, row Y; any NaN or infinity among the
        // 16 entries rejects the pose before the arithmetic below.
        if (!finite(pose.m00(), pose.m01(), pose.m02(), pose.m03())
                || !finite(pose.m10(), pose.m11(), pose.m12(), pose.m13())
                || !finite(pose.m20(), pose.m21(), pose.m22(), pose.m23())
                || !finite(pose.m30(), pose.m31(), pose.m32(), pose.m33())) {
            return false;
        }

        // m03, m13 and m23 with m33 form the bottom row, which must be (0, 0, 0, 1) within 1e-4
        // for the pose to be affine, because the compact layout stores no bottom row.
        if (!nearAffine(pose.m03(), 0f)
                || !nearAffine(pose.m13(), 0f)
                || !nearAffine(pose.m23(), 0f)
                || !nearAffine(pose.m33(), 1f)) {
            return false;
        }

        // Rotation part must be orthonormal with determinant +1 (no scale, shear or mirroring).
        float xLengthSquared = pose.m00() * pose.m00() + pose.m01() * pose.m01() + pose.m02() * pose.m02();
        float yLengthSquared = pose.m10() * pose.m10() + pose.m11() * pose.m11() + pose.m12() * pose.m12();
        float zLengthSquared = pose.m20() * pose.m20() + pose.m21() * pose.m21() + pose.m22() * pose.m22();
        float xy = pose.m00() * pose.m10() + pose.m01() * pose.m11() + pose.m02() * pose.m12();
        float xz = pose.m00() * pose.m20() + pose.m01() * pose.m21() + pose.m02() * pose.m22();
        float yz = pose.m10() * pose.m20() + pose.m11() * pose.m21() + pose.m12() * pose.m22();
        // Cofactor expansion of the upper-left 3x3; a mirrored basis has determinant -1 and fails
        // even though its columns are orthonormal.
        float determinant = pose.m00() * (pose.m11() * pose.m22() - pose.m21() * pose.m12())
                - pose.m10() * (pose.m01() * pose.m22() - pose.m21() * pose.m02())
                + pose.m20() * (pose.m01() * pose.m12() - pose.m11() * pose.m02());

        // The tolerance is 1e-3 here because these are sums of products, looser than the 1e-4 used
        // on raw bottom-row entries.
        return nearRigid(xLengthSquared, 1f)
                && nearRigid(yLengthSquared, 1f)
                && nearRigid(zLengthSquared, 1f)
                && nearRigid(xy, 0f)
                && nearRigid(xz, 0f)
                && nearRigid(yz, 0f)
                && nearRigid(determinant, 1f);
    }

    // Compact layout: three rows of (axis x, axis y, axis z, translation component).
    public static void writeCompactPose(float[] destination, int offset, Matrix4f pose) {
        // Writes twelve floats starting at offset, so destination must hold at least offset + 12;
        // the translation m30, m31 and m32 goes into slots 3, 7 and 11.
        destination[offset] = pose.m00();
        destination[offset + 1] = pose.m01();
        destination[offset + 2] = pose.m02();
        destination[offset + 3] = pose.m30();
        destination[offset + 4] = pose.m10();
        destination[offset + 5] = pose.m11();
        destination[offset + 6] = pose.m12();
        destination[offset + 7] = pose.m31();
        destination[offset + 8] = pose.m20();
        destination[offset + 9] = pose.m21();
        destination[offset + 10] = pose.m22();
        destination[offset + 11] = pose.m32();
    }

    /**
     * Produces the same layout as writeCompactPose for basePose times a translation of (0,
     * translationY, 0): the rotation copies through and the translation gains translationY times
     * the Y column. With an identity base and translationY 0.5, the translation becomes (0, 0.5,
     * 0).
     */
    public static void writeYTranslatedCompactPose(
            float[] destination,
            int offset,
            Matrix4f basePose,
            float translationY) {
        destination[offset] = basePose.m00();
        destination[offset + 1] = basePose.m01();
        destination[offset + 2] = basePose.m02();
        destination[offset + 3] = basePose.m10() * translationY + basePose.m30();
        destination[offset + 4] = basePose.m10();
        destination[offset + 5] = basePose.m11();
        destination[offset + 6] = basePose.m12();
        destination[offset + 7] = basePose.m11() * translationY + basePose.m31();
        destination[offset + 8] = basePose.m20();
        destination[offset + 9] = basePose.m21();
        destination[offset + 10] = basePose.m22();
        destination[offset + 11] = basePose.m12() * translationY + basePose.m32();
    }

    /**
     * Computes basePose times a Y shift of translationY times the local pose, with both poses in
     * the compact layout. All twelve local values are read before any write, so destination may be
     * the same array and range as localPose.
     */
    public static void writeComposedCompactPose(
            float[] destination,
            int offset,
            Matrix4f basePose,
            float[] localPose,
            int localOffset,
            float translationY) {
        float l00 = localPose[localOffset];
        float l01 = localPose[localOffset + 1];
        float l02 = localPose[localOffset + 2];
        float l30 = localPose[localOffset + 3];
        float l10 = localPose[localOffset + 4];
        float l11 = localPose[localOffset + 5];
        float l12 = localPose[localOffset + 6];
        // The Y shift is added in the local frame before the base transform, so basePose rotates
        // it like any other local translation.
        float l31 = localPose[localOffset + 7] + translationY;
        float l20 = localPose[localOffset + 8];
        float l21 = localPose[localOffset + 9];
        float l22 = localPose[localOffset + 10];
        float l32 = localPose[localOffset + 11];

        // Each result column is the base 3x3 times the matching local column; slots 0 to 2 come
        // from the local column (l00, l01, l02).
        destination[offset] = basePose.m00() * l00 + basePose.m10() * l01 + basePose.m20() * l02;
        destination[offset + 1] = basePose.m01() * l00 + basePose.m11() * l01 + basePose.m21() * l02;
        destination[offset + 2] = basePose.m02() * l00 + basePose.m12() * l01 + basePose.m22() * l02;
        // The translation is the base rotation applied to the shifted local translation, plus the
        // base translation.
        destination[offset + 3] = basePose.m00() * l30 + basePose.m10() * l31
                + basePose.m20() * l32 + basePose.m30();
        destination[offset + 4] = basePose.m00() * l10 + basePose.m10() * l11 + basePose.m20() * l12;
        destination[offset + 5] = basePose.m01() * l10 + basePose.m11() * l11 + basePose.m21() * l12;
        destination[offset + 6] = basePose.m02() * l10 + basePose.m12() * l11 + basePose.m22() * l12;
        destination[offset + 7] = basePose.m01() * l30 + basePose.m11() * l31
                + basePose.m21() * l32 + basePose.m31();
        destination[offset + 8] = basePose.m00() * l20 + basePose.m10() * l21 + basePose.m20() * l22;
        destination[offset + 9] = basePose.m01() * l20 + basePose.m11() * l21 + basePose.m21() * l22;
        destination[offset + 10] = basePose.m02() * l20 + basePose.m12() * l21 + basePose.m22() * l22;
        destination[offset + 11] = basePose.m02() * l30 + basePose.m12() * l31
                + basePose.m22() * l32 + basePose.m32();
    }

    private static boolean finite(float first, float second, float third, float fourth) {
        return Float.isFinite(first)
                && Float.isFinite(second)
                && Float.isFinite(third)
                && Float.isFinite(fourth);
    }

    /**
     * Applied only to bottom-row entries, where drift of up to 1e-4 is accepted.
     */
    private static boolean nearAffine(float value, float expected) {
        return Math.abs(value - expected) <= AFFINE_EPSILON;
    }

    /**
     * Also rejects sums that overflowed to infinity or became NaN, even though every input entry
     * was finite.
     */
    private static boolean nearRigid(float value, float expected) {
        return Float.isFinite(value) && Math.abs(value - expected) <= RIGID_EPSILON;
    }
}
