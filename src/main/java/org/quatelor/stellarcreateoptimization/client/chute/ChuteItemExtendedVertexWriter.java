/*
 * Writes Create chute item quads directly in Iris' extended entity vertex format. Positions,
 * normals and one tangent per quad are transformed on the CPU, and four vertices are pushed to
 * Sodium's VertexBufferWriter per quad. begin and end bracket one chute item with a nesting depth
 * counter, and begin refuses exotic stacks. Inside a chute scope, write accepts only poses that
 * are a positive rotation with uniform scale; outside one, it defers to
 * BeltItemVertexScope.canWrite. Data read from each quad is cached in an identity map keyed by the
 * quad object, and this map is cleared when full or on model reload.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;

import java.util.IdentityHashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.api.math.MatrixHelper;
import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.caffeinemc.mods.sodium.client.util.ModelQuadUtil;
import net.irisshaders.iris.compat.sodium.impl.vertex_format.entity_xhfp.EntityVertex;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.quatelor.stellarcreateoptimization.client.belt.BeltItemVertexScope;

/**
 * Writes Iris' entity vertex format directly for Create chute items, within its own scope
 * separate from the belt optimization.
 */
public final class ChuteItemExtendedVertexWriter {
    /**
     * Cap on cached templates; reaching it clears the whole map at the next insert instead of
     * evicting one entry.
     */
    private static final int MAX_CACHED_QUADS = 2048;
    /**
     * Tolerance for unit length and orthogonality in isPositiveRotation, and, multiplied by the
     * scale, for the uniform-scale match in supportsPose.
     */
    private static final float ORTHONORMAL_EPSILON = 1E-3f;

    /**
     * Keyed by object identity, not equals, so only the same quad instance reuses a template.
     */
    private static final Map<ModelQuadView, QuadTemplate> QUADS = new IdentityHashMap<>();
    /**
     * Counts nested begin calls; wroteCurrentItem is reset only by the outermost begin and
     * reported only by the outermost end.
     */
    private static int scopeDepth;
    private static boolean wroteCurrentItem;

    private ChuteItemExtendedVertexWriter() {}

    /**
     * A belt scope takes precedence: while BeltItemVertexScope.isScoped() is true, chute writes
     * are not treated as chute scope.
     */
    public static boolean isActive() {
        return scopeDepth > 0 && !BeltItemVertexScope.isScoped();
    }

    /**
     * Returns true only when it enters the scope. Each true must be matched by exactly one end and
     * a false by none, because end always decrements.
     */
    public static boolean begin(ChuteBlockEntity chute) {
        if (!ChuteShaderFallbackRenderer.isExtendedItemOptimizationActive()
            || chute.getClass() != ChuteBlockEntity.class) {
            return false;
        }

        ItemStack stack = chute.getItem();
        // Empty, foil, component-patched and package stacks stay on the normal path.
        if (stack.isEmpty() || stack.hasFoil() || !stack.isComponentsPatchEmpty() || PackageItem.isPackage(stack)) {
            return false;
        }

        // Post-increment: the reset runs only when the depth was 0 before this call.
        if (scopeDepth++ == 0) {
            wroteCurrentItem = false;
        }
        return true;
    }

    public static void end() {
        // One diagnostic per outermost item, and only if at least one quad of it was written
        // directly.
        if (--scopeDepth == 0 && wroteCurrentItem) {
            ChuteRenderDiagnostics.recordExtendedItem();
        }
    }

    /**
     * Returns false when nothing was written, leaving the quad to the caller.
     */
    public static boolean write(VertexBufferWriter writer, PoseStack.Pose matrices, ModelQuadView quad,
                                int color, int light, int overlay) {
        boolean chuteScope = isActive();
        // Outside a chute scope, only write when the belt scope accepts the quad.
        if (!chuteScope && !BeltItemVertexScope.canWrite(writer, matrices, quad)) {
            return false;
        }

        Matrix3f normalMatrix = matrices.normal();
        // The pose check applies only in chute scope; the belt path relies on canWrite instead.
        if (chuteScope && !supportsPose(matrices)) {
            ChuteRenderDiagnostics.recordExtendedFallbackQuad();
            return false;
        }

        QuadTemplate template = QUADS.get(quad);
        boolean miss = false;
        // On a miss the template is built first, and the map is cleared if it is full. Example:
        // with 2048 entries, the next new quad empties the map and becomes its only entry.
        if (template == null) {
            template = buildTemplate(quad);
            if (QUADS.size() >= MAX_CACHED_QUADS) {
                QUADS.clear();
            }
            QUADS.put(quad, template);
            miss = true;
        }

        // Colour, light and overlay come from each call rather than the template, so one template
        // serves any tint.
        writeVertices(writer, matrices.pose(), normalMatrix, template, color, light, overlay);
        if (chuteScope) {
            wroteCurrentItem = true;
            ChuteRenderDiagnostics.recordExtendedQuad(miss);
        }
        return true;
    }

    public static void onModelsReloaded() {
        QUADS.clear();
    }

    /**
     * Accepts only affine poses (last row 0,0,0,1, finite entries) whose 3x3 part equals scale
     * times the normal matrix, which must be a positive rotation. Scale is the dot product of the
     * first columns. Example: scale 0.5 with a 90° turn about Y gives normal column (0,0,-1) and
     * transform column (0,0,-0.5), so scale is 0.5 and every difference is 0. A scale of (0.5,1,1)
     * gives a 0.5 gap on the second column and is rejected.
     */
    public static boolean supportsPose(PoseStack.Pose matrices) {
        Matrix3f normal = matrices.normal();
        Matrix4f transform = matrices.pose();
        if (!isPositiveRotation(normal) || !transform.isFinite() || transform.m03() != 0f
            || transform.m13() != 0f || transform.m23() != 0f || transform.m33() != 1f) {
            return false;
        }

        float scale = transform.m00() * normal.m00()
            + transform.m01() * normal.m01()
            + transform.m02() * normal.m02();
        if (!Float.isFinite(scale) || scale <= 0f) {
            return false;
        }

        float tolerance = scale * ORTHONORMAL_EPSILON;
        return Math.abs(transform.m00() - scale * normal.m00()) <= tolerance
            && Math.abs(transform.m01() - scale * normal.m01()) <= tolerance
            && Math.abs(transform.m02() - scale * normal.m02()) <= tolerance
            && Math.abs(transform.m10() - scale * normal.m10()) <= tolerance
            && Math.abs(transform.m11() - scale * normal.m11()) <= tolerance
            && Math.abs(transform.m12() - scale * normal.m12()) <= tolerance
            && Math.abs(transform.m20() - scale * normal.m20()) <= tolerance
            && Math.abs(transform.m21() - scale * normal.m21()) <= tolerance
            && Math.abs(transform.m22() - scale * normal.m22()) <= tolerance;
    }

    /**
     * Copies the quad's four vertices into flat arrays: three floats per position and normal, two
     * per UV. midU and midV are the average UV.
     */
    private static QuadTemplate buildTemplate(ModelQuadView quad) {
        float[] positions = new float[12];
        float[] texture = new float[8];
        float[] normals = new float[12];
        int[] colors = new int[4];
        int[] lights = new int[4];
        Direction lightFace = quad.getLightFace();
        float midU = 0f;
        float midV = 0f;

        for (int vertexIndex = 0; vertexIndex < 4; vertexIndex++) {
            int positionIndex = vertexIndex * 3;
            int textureIndex = vertexIndex * 2;
            positions[positionIndex] = quad.getX(vertexIndex);
            positions[positionIndex + 1] = quad.getY(vertexIndex);
            positions[positionIndex + 2] = quad.getZ(vertexIndex);
            texture[textureIndex] = quad.getTexU(vertexIndex);
            texture[textureIndex + 1] = quad.getTexV(vertexIndex);
            midU += texture[textureIndex];
            midV += texture[textureIndex + 1];
            colors[vertexIndex] = quad.getColor(vertexIndex);
            lights[vertexIndex] = quad.getLight(vertexIndex);

            int packedNormal = quad.getVertexNormal(vertexIndex);
            // All-zero x, y and z bytes mean the vertex has no normal, so the light face is used;
            // for example, UP gives (0,1,0).
            if ((packedNormal & 0x00FFFFFF) == 0) {
                normals[positionIndex] = lightFace.getStepX();
                normals[positionIndex + 1] = lightFace.getStepY();
                normals[positionIndex + 2] = lightFace.getStepZ();
            } else {
                normals[positionIndex] = NormI8.unpackX(packedNormal);
                normals[positionIndex + 1] = NormI8.unpackY(packedNormal);
                normals[positionIndex + 2] = NormI8.unpackZ(packedNormal);
            }
        }

        // Tangent from the first three vertices' positions and UVs; the fourth vertex's normal
        // sets the handedness.
        Tangent tangent = computeTangent(
            normals[9], normals[10], normals[11],
            positions[0], positions[1], positions[2], texture[0], texture[1],
            positions[3], positions[4], positions[5], texture[2], texture[3],
            positions[6], positions[7], positions[8], texture[4], texture[5]);
        return new QuadTemplate(positions, texture, normals, colors, lights, midU * 0.25f,
            midV * 0.25f, tangent.x(), tangent.y(), tangent.z(), tangent.w());
    }

    /**
     * The tangent is transformed once per quad, and its handedness w is passed through unchanged.
     * The four vertices are built in MemoryStack memory and pushed together; the try block pops
     * that memory only after push returns.
     */
    private static void writeVertices(VertexBufferWriter writer, Matrix4f positionMatrix,
                                      Matrix3f normalMatrix, QuadTemplate template, int color,
                                      int light, int overlay) {
        int tangent = net.irisshaders.iris.vertices.NormI8.pack(
            MatrixHelper.transformNormalX(normalMatrix, template.tangentX,
                template.tangentY, template.tangentZ),
            MatrixHelper.transformNormalY(normalMatrix, template.tangentX,
                template.tangentY, template.tangentZ),
            MatrixHelper.transformNormalZ(normalMatrix, template.tangentX,
                template.tangentY, template.tangentZ),
            template.tangentW);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Room for exactly four vertices, matching the count passed to push.
            long vertices = stack.nmalloc(4 * EntityVertex.STRIDE);
            long cursor = vertices;
            for (int vertexIndex = 0; vertexIndex < 4; vertexIndex++) {
                int positionIndex = vertexIndex * 3;
                int textureIndex = vertexIndex * 2;
                float x = template.positions[positionIndex];
                float y = template.positions[positionIndex + 1];
                float z = template.positions[positionIndex + 2];
                float normalX = template.normals[positionIndex];
                float normalY = template.normals[positionIndex + 1];
                float normalZ = template.normals[positionIndex + 2];
                int packedNormal = NormI8.pack(
                    MatrixHelper.transformNormalX(normalMatrix, normalX, normalY, normalZ),
                    MatrixHelper.transformNormalY(normalMatrix, normalX, normalY, normalZ),
                    MatrixHelper.transformNormalZ(normalMatrix, normalX, normalY, normalZ));

                EntityVertex.write(
                    cursor,
                    MatrixHelper.transformPositionX(positionMatrix, x, y, z),
                    MatrixHelper.transformPositionY(positionMatrix, x, y, z),
                    MatrixHelper.transformPositionZ(positionMatrix, x, y, z),
                    multiplyColors(template.colors[vertexIndex], color),
                    template.texture[textureIndex], template.texture[textureIndex + 1],
                    template.midU, template.midV,
                    ModelQuadUtil.mergeBakedLight(template.lights[vertexIndex], light),
                    overlay, packedNormal, tangent);
                // Steps one vertex stride; the writes must stay inside the 4 * STRIDE block.
                cursor += EntityVertex.STRIDE;
            }
            writer.push(stack, vertices, 4, EntityVertex.FORMAT);
        }
    }

    /**
     * Requires the three columns to have squared length within epsilon of 1 and pairwise dot
     * products within epsilon of 0. A positive determinant then rules out mirror images.
     */
    private static boolean isPositiveRotation(Matrix3f matrix) {
        float m00 = matrix.m00();
        float m01 = matrix.m01();
        float m02 = matrix.m02();
        float m10 = matrix.m10();
        float m11 = matrix.m11();
        float m12 = matrix.m12();
        float m20 = matrix.m20();
        float m21 = matrix.m21();
        float m22 = matrix.m22();

        return Math.abs(m00 * m00 + m01 * m01 + m02 * m02 - 1f) <= ORTHONORMAL_EPSILON
            && Math.abs(m10 * m10 + m11 * m11 + m12 * m12 - 1f) <= ORTHONORMAL_EPSILON
            && Math.abs(m20 * m20 + m21 * m21 + m22 * m22 - 1f) <= ORTHONORMAL_EPSILON
            && Math.abs(m00 * m10 + m01 * m11 + m02 * m12) <= ORTHONORMAL_EPSILON
            && Math.abs(m00 * m20 + m01 * m21 + m02 * m22) <= ORTHONORMAL_EPSILON
            && Math.abs(m10 * m20 + m11 * m21 + m12 * m22) <= ORTHONORMAL_EPSILON
            && matrix.determinant() > 0f;
    }

    /**
     * Solves edge = dU*T + dV*B for tangent T and bitangent B, normalises both, and sets w to -1
     * when B opposes T × N. Zero UV determinants use 1 instead of dividing by zero. Example: edges
     * (1,0,0) and (0,1,0) with UV deltas (1,0) and (0,1) give T = (1,0,0) and B = (0,1,0). With N
     * = (0,0,1), T × N = (0,-1,0), the dot product with B is -1, and w = -1.
     */
    private static Tangent computeTangent(float normalX, float normalY, float normalZ,
                                          float x0, float y0, float z0, float u0, float v0,
                                          float x1, float y1, float z1, float u1, float v1,
                                          float x2, float y2, float z2, float u2, float v2) {
        float edge1X = x1 - x0;
        float edge1Y = y1 - y0;
        float edge1Z = z1 - z0;
        float edge2X = x2 - x0;
        float edge2Y = y2 - y0;
        float edge2Z = z2 - z0;
        float deltaU1 = u1 - u0;
        float deltaV1 = v1 - v0;
        float deltaU2 = u2 - u0;
        float deltaV2 = v2 - v0;

        float determinant = deltaU1 * deltaV2 - deltaU2 * deltaV1;
        float inverseDeterminant = determinant == 0f ? 1f : 1f / determinant;
        float tangentX = inverseDeterminant * (deltaV2 * edge1X - deltaV1 * edge2X);
        float tangentY = inverseDeterminant * (deltaV2 * edge1Y - deltaV1 * edge2Y);
        float tangentZ = inverseDeterminant * (deltaV2 * edge1Z - deltaV1 * edge2Z);
        float lengthInverse = inverseSqrt(tangentX * tangentX + tangentY * tangentY
            + tangentZ * tangentZ);
        tangentX *= lengthInverse;
        tangentY *= lengthInverse;
        tangentZ *= lengthInverse;

        float bitangentX = inverseDeterminant * (-deltaU2 * edge1X + deltaU1 * edge2X);
        float bitangentY = inverseDeterminant * (-deltaU2 * edge1Y + deltaU1 * edge2Y);
        float bitangentZ = inverseDeterminant * (-deltaU2 * edge1Z + deltaU1 * edge2Z);
        float bitangentInverse = inverseSqrt(bitangentX * bitangentX + bitangentY * bitangentY
            + bitangentZ * bitangentZ);
        bitangentX *= bitangentInverse;
        bitangentY *= bitangentInverse;
        bitangentZ *= bitangentInverse;

        float crossX = tangentY * normalZ - tangentZ * normalY;
        float crossY = tangentZ * normalX - tangentX * normalZ;
        float crossZ = tangentX * normalY - tangentY * normalX;
        float handedness = bitangentX * crossX
            + bitangentY * crossY
            + bitangentZ * crossZ < 0f ? -1f : 1f;
        return new Tangent(tangentX, tangentY, tangentZ, handedness);
    }

    private static float inverseSqrt(float value) {
        // A zero length returns 1, so a zero vector stays zero instead of becoming NaN.
        return value == 0f ? 1f : (float) (1.0 / Math.sqrt(value));
    }

    /**
     * -1 is opaque white and leaves the other colour as is. Otherwise each channel is multiplied
     * as a fraction and truncated; for example, 128 and 128 give 128/255 * 128/255 * 255 = 64.25,
     * stored as 64.
     */
    private static int multiplyColors(int modelColor, int instanceColor) {
        if (modelColor == -1) return instanceColor;
        if (instanceColor == -1) return modelColor;

        int alpha = (int) (ColorARGB.unpackAlpha(modelColor) / 255f
            * (ColorARGB.unpackAlpha(instanceColor) / 255f) * 255f);
        int blue = (int) (ColorARGB.unpackBlue(modelColor) / 255f
            * (ColorARGB.unpackBlue(instanceColor) / 255f) * 255f);
        int green = (int) (ColorARGB.unpackGreen(modelColor) / 255f
            * (ColorARGB.unpackGreen(instanceColor) / 255f) * 255f);
        int red = (int) (ColorARGB.unpackRed(modelColor) / 255f
            * (ColorARGB.unpackRed(instanceColor) / 255f) * 255f);
        return ColorARGB.pack(red, green, blue, alpha);
    }

    private record Tangent(float x, float y, float z, float w) {}

    /**
     * Holds one quad's data; the arrays are filled once in buildTemplate and only read afterwards.
     */
    private static final class QuadTemplate {
        private final float[] positions;
        private final float[] texture;
        private final float[] normals;
        private final int[] colors;
        private final int[] lights;
        private final float midU;
        private final float midV;
        private final float tangentX;
        private final float tangentY;
        private final float tangentZ;
        private final float tangentW;

        private QuadTemplate(float[] positions, float[] texture, float[] normals, int[] colors,
                             int[] lights, float midU, float midV, float tangentX, float tangentY,
                             float tangentZ, float tangentW) {
            this.positions = positions;
            this.texture = texture;
            this.normals = normals;
            this.colors = colors;
            this.lights = lights;
            this.midU = midU;
            this.midV = midV;
            this.tangentX = tangentX;
            this.tangentY = tangentY;
            this.tangentZ = tangentZ;
            this.tangentW = tangentW;
        }
    }
}
