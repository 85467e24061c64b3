/*
 * Holds per-connection render data for a chain conveyor, built once by compile from a connection's
 * stats and then read by the renderer. compile derives yaw and pitch from the start-to-end vector
 * and builds a local pose that lines up with the chain. It bakes two quad pairs through that pose
 * into flat float arrays: a wider near set and a thinner far set. It also keeps the world-space
 * endpoints, the target block position and one transformed normal direction. All fields are final
 * and set only in the private constructor.
 */
package org.quatelor.stellarcreateoptimization.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;

import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class ChainConveyorRenderConnection {

    private final BlockPos targetPos;
    private final float chainLength;
    private final float yaw;
    private final double startX;
    private final double startY;
    private final double startZ;
    private final double endX;
    private final double endY;
    private final double endZ;
    /**
     * Holds 24 floats: two quads of four vertices, each with x, y and z, already transformed into
     * block-local space, with radius 3/32.
     */
    private final float[] nearVertices;
    /**
     * Same layout as nearVertices, but with radius 2/32.
     */
    private final float[] farVertices;
    /**
     * This is the normal matrix applied to the local +Y axis, which is the chain's length axis,
     * taken from column 1 (m10, m11, m12).
     */
    private final float normalX;
    private final float normalY;
    private final float normalZ;

    private ChainConveyorRenderConnection(
            BlockPos targetPos,
            float chainLength,
            float yaw,
            double startX,
            double startY,
            double startZ,
            double endX,
            double endY,
            double endZ,
            float[] nearVertices,
            float[] farVertices,
            float normalX,
            float normalY,
            float normalZ) {
        this.targetPos = targetPos;
        this.chainLength = chainLength;
        this.yaw = yaw;
        this.startX = startX;
        this.startY = startY;
        this.startZ = startZ;
        this.endX = endX;
        this.endY = endY;
        this.endZ = endZ;
        this.nearVertices = nearVertices;
        this.farVertices = farVertices;
        this.normalX = normalX;
        this.normalY = normalY;
        this.normalZ = normalZ;
    }

    public static ChainConveyorRenderConnection compile(
            BlockPos worldPosition,
            BlockPos connection,
            ChainConveyorBlockEntity.ConnectionStats stats) {
        Vec3 start = stats.start();
        Vec3 end = stats.end();
        double differenceX = end.x - start.x;
        double differenceY = end.y - start.y;
        double differenceZ = end.z - start.z;
        double horizontalLength = Math.sqrt(
                differenceX * differenceX + differenceZ * differenceZ);
        // Yaw is atan2(dx, dz) in degrees and pitch is the elevation over the horizontal length.
        // For example, dx = 3, dy = 3, dz = 0 gives a yaw of 90 and a pitch of 45.
        float yaw = (float) (Mth.RAD_TO_DEG * Mth.atan2(differenceX, differenceZ));
        float pitch = (float) (Mth.RAD_TO_DEG * Mth.atan2(differenceY, horizontalLength));

        // The start is expressed relative to the block centre, because the transform below is
        // applied after center().
        Vec3 startOffset = start.subtract(Vec3.atCenterOf(worldPosition));
        PoseStack localTransform = new PoseStack();
        PoseTransformStack transform = TransformStack.of(localTransform);
        // Each step applies in the frame left by the previous one, so the order fixes the result.
        // Yaw about Y and then 90 − pitch about X turn local +Y along the start-to-end direction.
        // The 45-degree turn twists about that axis, and the later translations act in this
        // rotated frame.
        transform.center();
        transform.translate(startOffset);
        transform.rotateYDegrees(yaw);
        transform.rotateXDegrees(90.0F - pitch);
        transform.rotateYDegrees(45.0F);
        transform.translate(0.0F, 0.5F, 0.0F);
        transform.uncenter();
        localTransform.translate(0.5, 0.0, 0.5);

        // The pose and normal matrices are read from the final stack entry after all the steps.
        Matrix4f poseTransform = localTransform.last().pose();
        Matrix3f normalTransform = localTransform.last().normal();
        float chainLength = stats.chainLength();
        float[] nearVertices = compileVertices(
                poseTransform, chainLength, 3.0F / 32.0F);
        float[] farVertices = compileVertices(
                poseTransform, chainLength, 2.0F / 32.0F);

        // The connection is an offset from this block, and the resulting target position is stored
        // as an immutable copy.
        BlockPos targetPos = worldPosition.offset(connection);
        return new ChainConveyorRenderConnection(
                targetPos.immutable(),
                stats.chainLength(),
                yaw,
                start.x,
                start.y,
                start.z,
                end.x,
                end.y,
                end.z,
                nearVertices,
                farVertices,
                normalTransform.m10(),
                normalTransform.m11(),
                normalTransform.m12());
    }

    /**
     * Builds two quads that run along local Y from 0 to the given length. In the x/z plane, one
     * spans (0, radius) to (-radius, 0) and the other spans (radius, 0) to (0, -radius). They are
     * written at offsets 0 and 12.
     */
    private static float[] compileVertices(
            Matrix4f transform, float length, float radius) {
        float[] vertices = new float[24];
        compileQuad(vertices, 0, transform, length, 0.0F, radius, -radius, 0.0F);
        compileQuad(vertices, 12, transform, length, radius, 0.0F, 0.0F, -radius);
        return vertices;
    }

    private static void compileQuad(
            float[] vertices,
            int offset,
            Matrix4f transform,
            float length,
            float minX,
            float minZ,
            float maxX,
            float maxZ) {
        // The vertex order is top-min, bottom-min, bottom-max, top-max, so both quads wind the
        // same way.
        compileVertex(vertices, offset, transform, minX, length, minZ);
        compileVertex(vertices, offset + 3, transform, minX, 0.0F, minZ);
        compileVertex(vertices, offset + 6, transform, maxX, 0.0F, maxZ);
        compileVertex(vertices, offset + 9, transform, maxX, length, maxZ);
    }

    private static void compileVertex(
            float[] vertices, int offset, Matrix4f transform, float x, float y, float z) {
        // Transforms the point (x, y, z, 1) by the matrix using JOML's column-major mColRow names,
        // drops w, and writes x, y and z straight into the array at the offset.
        vertices[offset] = transform.m00() * x
                + transform.m10() * y
                + transform.m20() * z
                + transform.m30();
        vertices[offset + 1] = transform.m01() * x
                + transform.m11() * y
                + transform.m21() * z
                + transform.m31();
        vertices[offset + 2] = transform.m02() * x
                + transform.m12() * y
                + transform.m22() * z
                + transform.m32();
    }

    public BlockPos targetPos() {
        return targetPos;
    }

    public float chainLength() {
        return chainLength;
    }

    public float yaw() {
        return yaw;
    }

    public double startX() {
        return startX;
    }

    public double startY() {
        return startY;
    }

    public double startZ() {
        return startZ;
    }

    public double endX() {
        return endX;
    }

    public double endY() {
        return endY;
    }

    public double endZ() {
        return endZ;
    }

    /**
     * Returns the stored array itself, shared by every caller of this connection.
     */
    float[] vertices(boolean far) {
        return far ? farVertices : nearVertices;
    }

    float normalX() {
        return normalX;
    }

    float normalY() {
        return normalY;
    }

    float normalZ() {
        return normalZ;
    }
}
