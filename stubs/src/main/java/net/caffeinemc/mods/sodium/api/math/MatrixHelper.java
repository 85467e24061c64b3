// Stand-in for Sodium's MatrixHelper (net.caffeinemc.mods.sodium.api.math): called members only; transforms computed for real.
package net.caffeinemc.mods.sodium.api.math;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class MatrixHelper {
    private MatrixHelper() {
    }

    public static float transformNormalX(Matrix3f matrix, float x, float y, float z) {
        return matrix.m00() * x + matrix.m10() * y + matrix.m20() * z;
    }

    public static float transformNormalY(Matrix3f matrix, float x, float y, float z) {
        return matrix.m01() * x + matrix.m11() * y + matrix.m21() * z;
    }

    public static float transformNormalZ(Matrix3f matrix, float x, float y, float z) {
        return matrix.m02() * x + matrix.m12() * y + matrix.m22() * z;
    }

    // Packs the transformed normal as three signed bytes, renormalised unless the normals are trusted.
    public static int transformNormal(Matrix3f matrix, boolean trustedNormals, float x, float y, float z) {
        float nx = transformNormalX(matrix, x, y, z);
        float ny = transformNormalY(matrix, x, y, z);
        float nz = transformNormalZ(matrix, x, y, z);
        if (!trustedNormals) {
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length != 0.0F) {
                nx /= length;
                ny /= length;
                nz /= length;
            }
        }
        // Components are scaled by 127 with no clamp to [-1, 1], unlike Sodium, which packs
        // through NormI8 and clamps, so a trusted normal component beyond 1 packs differently
        // here.
        return ((int) (nx * 127.0F) & 0xFF) | ((int) (ny * 127.0F) & 0xFF) << 8 | ((int) (nz * 127.0F) & 0xFF) << 16;
    }

    public static float transformPositionX(Matrix4f matrix, float x, float y, float z) {
        return matrix.m00() * x + matrix.m10() * y + matrix.m20() * z + matrix.m30();
    }

    public static float transformPositionY(Matrix4f matrix, float x, float y, float z) {
        return matrix.m01() * x + matrix.m11() * y + matrix.m21() * z + matrix.m31();
    }

    public static float transformPositionZ(Matrix4f matrix, float x, float y, float z) {
        return matrix.m02() * x + matrix.m12() * y + matrix.m22() * z + matrix.m32();
    }
}
