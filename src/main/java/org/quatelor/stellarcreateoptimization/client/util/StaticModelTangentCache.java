/*
 * Computes and memoizes one tangent per quad of a template mesh, then rotates it into a pose on
 * request and packs it as four signed bytes. The cached tangent is rotated by the normal matrix
 * alone, which is only valid when supportsPose accepts the pose. transformed fills each quad's
 * entry lazily on first use and returns UNSUPPORTED for quads that cannot yield a tangent. The
 * tangent array and the scratch vector are mutated without synchronization.
 */
package org.quatelor.stellarcreateoptimization.client.util;

import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.vertices.NormalHelper;

import org.joml.Matrix3fc;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

public final class StaticModelTangentCache {

    /**
     * Sentinel result; pack with zero x, y and z and handedness of ±1 gives a top byte of 0x7F or
     * 0x81, never this value.
     */
    public static final int UNSUPPORTED = Integer.MIN_VALUE;

    /**
     * Absolute tolerance for the unit-length, orthogonality and matrix-equality checks.
     */
    private static final float MATRIX_EPSILON = 1.0e-5F;

    private final TemplateMesh template;
    /**
     * Sized to the vertex count, but only the four slots starting at each quad's first vertex are
     * used: tangent x, y, z and handedness w. A w of 0 means not yet computed, and NaN means
     * computation failed.
     */
    private final float[] tangents;
    private final Vector4f scratch = new Vector4f();

    public StaticModelTangentCache(TemplateMesh template) {
        this.template = template;
        this.tangents = new float[template.vertexCount()];
    }

    public static boolean supportsPose(Matrix4fc pose, Matrix3fc normal) {
        if (!pose.isFinite() || !normal.isFinite())
            return false;
        // The bottom row must be (0,0,0,1), so projective poses are rejected (JOML mCR is column
        // C, row R).
        if (pose.m03() != 0.0F || pose.m13() != 0.0F || pose.m23() != 0.0F || pose.m33() != 1.0F)
            return false;
        // A zero or negative determinant means a collapse or a mirror, which would flip handedness
        // and make the cached w wrong.
        if (pose.determinant3x3() <= 0.0F)
            return false;

        // The three columns must be unit length and mutually orthogonal, so only pure rotation is
        // allowed with no scale. The normal matrix must also equal that 3x3 within MATRIX_EPSILON.
        return near(pose.m00() * pose.m00() + pose.m01() * pose.m01() + pose.m02() * pose.m02(), 1.0F)
                && near(pose.m10() * pose.m10() + pose.m11() * pose.m11() + pose.m12() * pose.m12(), 1.0F)
                && near(pose.m20() * pose.m20() + pose.m21() * pose.m21() + pose.m22() * pose.m22(), 1.0F)
                && near(pose.m00() * pose.m10() + pose.m01() * pose.m11() + pose.m02() * pose.m12(), 0.0F)
                && near(pose.m00() * pose.m20() + pose.m01() * pose.m21() + pose.m02() * pose.m22(), 0.0F)
                && near(pose.m10() * pose.m20() + pose.m11() * pose.m21() + pose.m12() * pose.m22(), 0.0F)
                && near(pose.m00(), normal.m00()) && near(pose.m01(), normal.m01())
                && near(pose.m02(), normal.m02()) && near(pose.m10(), normal.m10())
                && near(pose.m11(), normal.m11()) && near(pose.m12(), normal.m12())
                && near(pose.m20(), normal.m20()) && near(pose.m21(), normal.m21())
                && near(pose.m22(), normal.m22());
    }

    public int transformed(int startVertex, Matrix3fc normal) {
        // Only a quad's first vertex with four slots available is accepted; with 8 vertices, only
        // 0 and 4 pass.
        if (startVertex < 0 || startVertex > tangents.length - 4 || (startVertex & 3) != 0)
            return UNSUPPORTED;
        // capture leaves w at either ±1 or NaN, so each quad is computed at most once.
        if (tangents[startVertex + 3] == 0.0F)
            capture(startVertex);

        float handedness = tangents[startVertex + 3];
        // NaN here marks a quad whose earlier capture failed.
        if (!Float.isFinite(handedness))
            return UNSUPPORTED;

        float x = tangents[startVertex];
        float y = tangents[startVertex + 1];
        float z = tangents[startVertex + 2];
        // Multiplies the cached tangent by the normal matrix, then renormalizes so that rounding
        // cannot push components past ±1 before they are packed.
        float transformedX = normal.m00() * x + normal.m10() * y + normal.m20() * z;
        float transformedY = normal.m01() * x + normal.m11() * y + normal.m21() * z;
        float transformedZ = normal.m02() * x + normal.m12() * y + normal.m22() * z;
        float lengthSquared = transformedX * transformedX + transformedY * transformedY
                + transformedZ * transformedZ;
        if (!Float.isFinite(lengthSquared) || lengthSquared <= 0.0F)
            return UNSUPPORTED;

        // The inverse length is computed in double, then narrowed.
        float inverseLength = (float) (1.0D / Math.sqrt(lengthSquared));
        return PackedNormal.pack(transformedX * inverseLength, transformedY * inverseLength,
                transformedZ * inverseLength, handedness);
    }

    private void capture(int startVertex) {
        // Failure is marked first so that every early return below leaves NaN, not a 0 that would
        // trigger another capture.
        tangents[startVertex + 3] = Float.NaN;
        float edgeU1 = template.u(startVertex + 1) - template.u(startVertex);
        float edgeV1 = template.v(startVertex + 1) - template.v(startVertex);
        float edgeU2 = template.u(startVertex + 2) - template.u(startVertex);
        float edgeV2 = template.v(startVertex + 2) - template.v(startVertex);
        float uvDeterminant = edgeU1 * edgeV2 - edgeU2 * edgeV1;
        // Zero UV area, for example when all three corners share one v, leaves no texture
        // direction to align the tangent with.
        if (!Float.isFinite(uvDeterminant) || uvDeterminant == 0.0F)
            return;

        int packedNormal = template.normal(startVertex);
        float normalX = PackedNormal.unpackX(packedNormal);
        float normalY = PackedNormal.unpackY(packedNormal);
        float normalZ = PackedNormal.unpackZ(packedNormal);
        float edgeX1 = template.x(startVertex + 1) - template.x(startVertex);
        float edgeY1 = template.y(startVertex + 1) - template.y(startVertex);
        float edgeZ1 = template.z(startVertex + 1) - template.z(startVertex);
        float edgeX2 = template.x(startVertex + 2) - template.x(startVertex);
        float edgeY2 = template.y(startVertex + 2) - template.y(startVertex);
        float edgeZ2 = template.z(startVertex + 2) - template.z(startVertex);
        float facingAreaX = edgeY1 * edgeZ2 - edgeZ1 * edgeY2;
        float facingAreaY = edgeZ1 * edgeX2 - edgeX1 * edgeZ2;
        float facingAreaZ = edgeX1 * edgeY2 - edgeY1 * edgeX2;
        // Dots the stored vertex normal with the geometric face normal, which is the cross product
        // of the two edges. Zero means a degenerate triangle or a normal that lies in the face
        // plane.
        float facing = normalX * facingAreaX + normalY * facingAreaY + normalZ * facingAreaZ;
        if (!Float.isFinite(facing) || facing == 0.0F)
            return;

        scratch.zero();
        int raw = NormalHelper.computeTangent(
                scratch,
                normalX, normalY, normalZ,
                template.x(startVertex), template.y(startVertex), template.z(startVertex),
                template.u(startVertex), template.v(startVertex),
                template.x(startVertex + 1), template.y(startVertex + 1), template.z(startVertex + 1),
                template.u(startVertex + 1), template.v(startVertex + 1),
                template.x(startVertex + 2), template.y(startVertex + 2), template.z(startVertex + 2),
                template.u(startVertex + 2), template.v(startVertex + 2));
        // A raw result of -1 counts as failure, and handedness must be exactly ±1 for the entry to
        // be cached.
        if (raw == -1 || !scratch.isFinite() || Math.abs(scratch.w) != 1.0F)
            return;

        tangents[startVertex] = scratch.x;
        tangents[startVertex + 1] = scratch.y;
        tangents[startVertex + 2] = scratch.z;
        tangents[startVertex + 3] = scratch.w;
    }

    private static boolean near(float first, float second) {
        return Math.abs(first - second) <= MATRIX_EPSILON;
    }
}
