/*
 * Precomputes the fixed render geometry of one chain span from a conveyor to a connected one, plus
 * a small per-frame visibility cache. compile turns Create's ConnectionStats into world endpoints,
 * a yaw, an inflated bounding box and two block-local vertex sets: a wider near set and a narrower
 * far set. These sets share one normal. matches lets a holder keep an instance while the stats
 * stay bit-for-bit identical. ChainConveyorRenderOptimization writes and reads the decision
 * fields, keyed by its frame counter and the shadow-pass flag.
 */
package org.quatelor.stellarcreateoptimization.client.chainconveyor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;

import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class ChainConveyorRenderConnection {
    private final BlockPos targetPos;
    private final BlockPos relativeTarget;
    private final float tangentAngle;
    private final float chainLength;
    private final float yaw;
    private final double startX;
    private final double startY;
    private final double startZ;
    private final double endX;
    private final double endY;
    private final double endZ;
    /**
     * 24 floats: two quads of four xyz vertices each, already transformed into coordinates
     * relative to the block's minimum corner.
     */
    private final float[] nearVertices;
    private final float[] farVertices;
    /**
     * Taken from the normal matrix's second column, which is the image of local +Y, the axis the
     * quads extend along.
     */
    private final float normalX;
    private final float normalY;
    private final float normalZ;
    /**
     * Segment box grown by 0.1875 on every side, which exceeds the larger quad half-width of
     * 0.09375.
     */
    private final AABB chainBounds;

    /**
     * Long.MIN_VALUE acts as a "no decision yet" marker that a fresh frame counter does not match.
     */
    private long decisionFrame = Long.MIN_VALUE;
    private boolean decisionShadowPass;
    private boolean decisionVisible;
    private double decisionDistanceSquared;

    private ChainConveyorRenderConnection(
        BlockPos targetPos,
        BlockPos relativeTarget,
        float tangentAngle,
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
        float normalZ
    ) {
        this.targetPos = targetPos;
        this.relativeTarget = relativeTarget;
        this.tangentAngle = tangentAngle;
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
        // The box is built from min and max per axis, so it is valid whichever end is lower on
        // each axis.
        chainBounds = new AABB(
            Math.min(startX, endX),
            Math.min(startY, endY),
            Math.min(startZ, endZ),
            Math.max(startX, endX),
            Math.max(startY, endY),
            Math.max(startZ, endZ)
        ).inflate(0.1875D);
    }

    /**
     * Derives all fields from the stats; worldPosition plus connection gives the target block.
     */
    public static ChainConveyorRenderConnection compile(
        BlockPos worldPosition,
        BlockPos connection,
        ChainConveyorBlockEntity.ConnectionStats stats
    ) {
        Vec3 start = stats.start();
        Vec3 end = stats.end();
        double differenceX = end.x - start.x;
        double differenceY = end.y - start.y;
        double differenceZ = end.z - start.z;
        double horizontalLength = Math.sqrt(differenceX * differenceX + differenceZ * differenceZ);
        // 57.295776 converts radians to degrees. An end straight along +X (dx 1, dz 0) gives yaw
        // 90; a vertical span (horizontal length 0, dy 1) gives pitch 90.
        float yaw = (float) (Mth.atan2(differenceX, differenceZ) * 57.295776F);
        float pitch = (float) (Mth.atan2(differenceY, horizontalLength) * 57.295776F);

        // Offset of the span start from this block's centre.
        Vec3 startOffset = start.subtract(Vec3.atCenterOf(worldPosition));
        PoseStack localTransform = new PoseStack();
        PoseTransformStack transform = TransformStack.of(localTransform);
        // Rotating X by 90 − pitch and then Y by yaw lays local +Y along the span, and the 45°
        // turn sets the crossed quads diagonally.
        transform.center();
        transform.translate(startOffset);
        transform.rotateYDegrees(yaw);
        transform.rotateXDegrees(90F - pitch);
        transform.rotateYDegrees(45F);
        transform.translate(0F, 0.5F, 0F);
        transform.uncenter();
        // The (0.5, 0, 0.5) step, uncenter's −0.5 per axis and the earlier 0.5 lift cancel for
        // vertices. Local origin therefore maps to the start point minus the block corner.
        localTransform.translate(0.5D, 0D, 0.5D);

        Matrix4f poseTransform = localTransform.last().pose();
        Matrix3f normalTransform = localTransform.last().normal();
        float chainLength = stats.chainLength();
        // Near quads have half-width 0.09375; far quads have 0.0625.
        float[] nearVertices = compileVertices(poseTransform, chainLength, 0.09375F);
        float[] farVertices = compileVertices(poseTransform, chainLength, 0.0625F);
        BlockPos targetPos = worldPosition.offset(connection);

        return new ChainConveyorRenderConnection(
            targetPos.immutable(),
            connection.immutable(),
            stats.tangentAngle(),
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
            normalTransform.m12()
        );
    }

    /**
     * Compares raw bit patterns, so NaN equals NaN, 0.0 and -0.0 differ, and any rounding change
     * forces a recompile. The target is checked by adding coordinates, without building a new
     * BlockPos.
     */
    public boolean matches(
        BlockPos worldPosition,
        BlockPos connection,
        ChainConveyorBlockEntity.ConnectionStats stats
    ) {
        Vec3 start = stats.start();
        Vec3 end = stats.end();
        return relativeTarget.equals(connection)
            && targetPos.getX() == worldPosition.getX() + connection.getX()
            && targetPos.getY() == worldPosition.getY() + connection.getY()
            && targetPos.getZ() == worldPosition.getZ() + connection.getZ()
            && Float.floatToIntBits(tangentAngle) == Float.floatToIntBits(stats.tangentAngle())
            && Float.floatToIntBits(chainLength) == Float.floatToIntBits(stats.chainLength())
            && Double.doubleToLongBits(startX) == Double.doubleToLongBits(start.x)
            && Double.doubleToLongBits(startY) == Double.doubleToLongBits(start.y)
            && Double.doubleToLongBits(startZ) == Double.doubleToLongBits(start.z)
            && Double.doubleToLongBits(endX) == Double.doubleToLongBits(end.x)
            && Double.doubleToLongBits(endY) == Double.doubleToLongBits(end.y)
            && Double.doubleToLongBits(endZ) == Double.doubleToLongBits(end.z);
    }

    /**
     * Builds a plus-shaped cross-section: one quad in the local x = 0 plane spanning z = ±radius,
     * and one in the z = 0 plane spanning x = ±radius.
     */
    private static float[] compileVertices(
        Matrix4f transform,
        float length,
        float radius
    ) {
        float[] vertices = new float[24];
        compileQuad(vertices, 0, transform, length, 0F, radius, 0F, -radius);
        compileQuad(vertices, 12, transform, length, radius, 0F, -radius, 0F);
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
        float maxZ
    ) {
        // Vertex order is top-min, bottom-min, bottom-max, top-max, with the top at y = length and
        // the bottom at y = 0.
        compileVertex(vertices, offset, transform, minX, length, minZ);
        compileVertex(vertices, offset + 3, transform, minX, 0F, minZ);
        compileVertex(vertices, offset + 6, transform, maxX, 0F, maxZ);
        compileVertex(vertices, offset + 9, transform, maxX, length, maxZ);
    }

    private static void compileVertex(
        float[] vertices,
        int offset,
        Matrix4f transform,
        float x,
        float y,
        float z
    ) {
        // JOML stores mColumnRow, so this applies the affine matrix to the point (x, y, z, 1) and
        // drops the projective row.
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

    public BlockPos relativeTarget() {
        return relativeTarget;
    }

    public AABB chainBounds() {
        return chainBounds;
    }

    /**
     * A hit needs both the same frame and the same pass type.
     */
    boolean hasDecision(long frame, boolean shadowPass) {
        return decisionFrame == frame
            && decisionShadowPass == shadowPass;
    }

    /**
     * Matches a decision from either pass; isFar uses it only to reuse the cached distance.
     */
    boolean hasDecision(long frame) {
        return decisionFrame == frame;
    }

    /**
     * Only one decision is kept, so a later pass in the same frame overwrites the earlier one.
     */
    void cacheDecision(
        long frame,
        boolean shadowPass,
        boolean visible,
        double distanceSquared
    ) {
        decisionFrame = frame;
        decisionShadowPass = shadowPass;
        decisionVisible = visible;
        decisionDistanceSquared = distanceSquared;
    }

    boolean decisionVisible() {
        return decisionVisible;
    }

    double decisionDistanceSquared() {
        return decisionDistanceSquared;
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
     * Returns the stored array itself, not a copy.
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
