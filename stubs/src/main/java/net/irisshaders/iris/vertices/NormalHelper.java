// Stand-in for Iris's NormalHelper (net.irisshaders.iris.vertices): called members only; face normal and tangent computed for real.
package net.irisshaders.iris.vertices;

import org.joml.Vector3f;

public final class NormalHelper {
    private NormalHelper() {
    }

    public static void computeFaceNormalManual(Vector3f saveTo, float x0, float y0, float z0, float x1, float y1,
                                               float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        float dx0 = x2 - x0;
        float dy0 = y2 - y0;
        float dz0 = z2 - z0;
        float dx1 = x3 - x1;
        float dy1 = y3 - y1;
        float dz1 = z3 - z1;
        saveTo.set(dy0 * dz1 - dz0 * dy1, dz0 * dx1 - dx0 * dz1, dx0 * dy1 - dy0 * dx1);
        float length = saveTo.length();
        if (length != 0.0F) {
            saveTo.div(length);
        }
    }

    // Tangent from the first triangle's edges and UV deltas, handedness in w.
    public static int computeTangent(float normalX, float normalY, float normalZ, float x0, float y0, float z0,
                                     float u0, float v0, float x1, float y1, float z1, float u1, float v1, float x2,
                                     float y2, float z2, float u2, float v2) {
        float edge1x = x1 - x0;
        float edge1y = y1 - y0;
        float edge1z = z1 - z0;
        float edge2x = x2 - x0;
        float edge2y = y2 - y0;
        float edge2z = z2 - z0;
        float deltaU1 = u1 - u0;
        float deltaV1 = v1 - v0;
        float deltaU2 = u2 - u0;
        float deltaV2 = v2 - v0;
        float fdenom = deltaU1 * deltaV2 - deltaU2 * deltaV1;
        float f = fdenom == 0.0F ? 1.0F : 1.0F / fdenom;
        float tx = f * (deltaV2 * edge1x - deltaV1 * edge2x);
        float ty = f * (deltaV2 * edge1y - deltaV1 * edge2y);
        float tz = f * (deltaV2 * edge1z - deltaV1 * edge2z);
        float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (length != 0.0F) {
            tx /= length;
            ty /= length;
            tz /= length;
        }
        float bx = f * (-deltaU2 * edge1x + deltaU1 * edge2x);
        float by = f * (-deltaU2 * edge1y + deltaU1 * edge2y);
        float bz = f * (-deltaU2 * edge1z + deltaU1 * edge2z);
        float cx = normalY * tz - normalZ * ty;
        float cy = normalZ * tx - normalX * tz;
        float cz = normalX * ty - normalY * tx;
        float w = cx * bx + cy * by + cz * bz < 0.0F ? -1.0F : 1.0F;
        return NormI8.pack(tx, ty, tz, w);
    }

    // Same tangent, also written unpacked into output.
    public static int computeTangent(org.joml.Vector4f output, float normalX, float normalY, float normalZ, float x0,
                                     float y0, float z0, float u0, float v0, float x1, float y1, float z1, float u1,
                                     float v1, float x2, float y2, float z2, float u2, float v2) {
        float du1 = u1 - u0;
        float dv1 = v1 - v0;
        float du2 = u2 - u0;
        float dv2 = v2 - v0;
        float denominator = du1 * dv2 - du2 * dv1;
        float f = denominator == 0.0F ? 1.0F : 1.0F / denominator;
        Vector3f tangent = new Vector3f(f * (dv2 * (x1 - x0) - dv1 * (x2 - x0)),
                f * (dv2 * (y1 - y0) - dv1 * (y2 - y0)), f * (dv2 * (z1 - z0) - dv1 * (z2 - z0)));
        if (tangent.length() != 0.0F) {
            tangent.normalize();
        }
        Vector3f bitangent = new Vector3f(f * (-du2 * (x1 - x0) + du1 * (x2 - x0)),
                f * (-du2 * (y1 - y0) + du1 * (y2 - y0)), f * (-du2 * (z1 - z0) + du1 * (z2 - z0)));
        float w = new Vector3f(normalX, normalY, normalZ).cross(tangent).dot(bitangent) < 0.0F ? -1.0F : 1.0F;
        output.set(tangent.x, tangent.y, tangent.z, w);
        return NormI8.pack(tangent.x, tangent.y, tangent.z, w);
    }
}
