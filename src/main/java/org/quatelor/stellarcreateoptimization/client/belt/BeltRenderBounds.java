/*
 * Snapshots a Create belt block entity's render inputs and derives the cull boxes its renderer
 * needs. The controller gets a whole-belt box covering body and items, other segments get a
 * per-block body box, and long controller belts also get overlapping item sub-boxes. The
 * constructor computes everything once, and matches() compares the snapshot with the entity so a
 * caller can rebuild when position, controller, length, block-state properties or the resource
 * generation change. Non-controller body boxes come from a static cache keyed by slope, part,
 * facing and pulley, baked from the vertices of the same cached Catnip buffers the renderer draws.
 * onResourceReload() bumps a shared generation counter and empties that cache, so every earlier
 * snapshot then fails matches().
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.kinetics.belt.BeltRenderer;
import com.simibubi.create.content.kinetics.belt.BeltSlope;

import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class BeltRenderBounds {
    /**
     * Number of belt segments whose items share one group box; groupForOffset divides the segment
     * index by this, so offsets 8.0 to 15.99 fall in group 1.
     */
    public static final int GROUP_SIZE = 8;
    /**
     * Grouping starts at two full groups; a controller belt of 15 segments gets no group boxes and
     * groupCount() returns 0.
     */
    public static final int MIN_GROUPED_LENGTH = GROUP_SIZE * 2;

    /**
     * Margin added on every side of the item path boxes so items drawn around a path point stay
     * inside the cull box.
     */
    private static final double ITEM_RADIUS = 1.5;
    /**
     * Slack of 1/256 block added on every side of each baked local body box.
     */
    private static final double BOUNDS_EPSILON = 1.0 / 256.0;
    /**
     * Sentinel cached for a failed bake: its null bounds make localBodyBounds return null, so the
     * constructor falls back to the complete body box, and keeping it in the map stops that key
     * from being baked again until the next reload.
     */
    private static final LocalBounds INVALID_LOCAL_BOUNDS = new LocalBounds(null);
    /**
     * Shared by all instances and threads; cleared in onResourceReload because its boxes are
     * derived from model vertices.
     */
    private static final Map<LocalBoundsKey, LocalBounds> LOCAL_BODY_BOUNDS = new ConcurrentHashMap<>();
    /**
     * Bumped on each resource reload; each snapshot records the value seen at construction and
     * compares it in hasCurrentResourceGeneration.
     */
    private static final AtomicInteger RESOURCE_GENERATION = new AtomicInteger();

    /**
     * Positions are stored as BlockPos.asLong values so matches() compares plain longs.
     */
    private final long blockPosition;
    private final long controllerPosition;
    private final int boundsResourceGeneration;
    private final int length;
    private final Direction facing;
    private final BeltSlope slope;
    private final BeltPart part;
    private final boolean controller;
    /**
     * Item path origin: the center of this block, which itemX/Y/Z treat as offset 0.5.
     */
    private final double itemStartX;
    private final double itemStartY;
    private final double itemStartZ;
    /**
     * Per-offset movement of the item path: X and Z follow the horizontal facing and are zero for
     * a vertical belt, while Y is the slope height (-1, 0 or 1), which is also 0 for a vertical
     * belt because slopeHeight only counts DOWNWARD and UPWARD.
     */
    private final double itemStepX;
    private final double itemStepY;
    private final double itemStepZ;
    private final AABB renderBounds;
    private final AABB itemBounds;
    private final AABB[] itemGroupBounds;

    /**
     * Reads the entity once and computes every box eagerly; the instance is immutable afterwards,
     * so any change of inputs needs a new instance from create().
     */
    private BeltRenderBounds(BeltBlockEntity belt) {
        BlockPos pos = belt.getBlockPos();
        BlockState state = belt.getBlockState();
        this.blockPosition = pos.asLong();
        this.controllerPosition = belt.getController().asLong();
        this.boundsResourceGeneration = RESOURCE_GENERATION.get();
        this.length = belt.beltLength;
        // Missing block-state properties fall back to NORTH, HORIZONTAL and MIDDLE; matches()
        // applies the same defaults, so a snapshot built from such a state still compares equal.
        this.facing = state.hasProperty(BeltBlock.HORIZONTAL_FACING)
            ? state.getValue(BeltBlock.HORIZONTAL_FACING)
            : Direction.NORTH;
        this.slope = state.hasProperty(BeltBlock.SLOPE) ? state.getValue(BeltBlock.SLOPE) : BeltSlope.HORIZONTAL;
        this.part = state.hasProperty(BeltBlock.PART) ? state.getValue(BeltBlock.PART) : BeltPart.MIDDLE;
        this.controller = belt.isController();

        double centerX = pos.getX() + 0.5;
        double centerY = pos.getY() + 0.5;
        double centerZ = pos.getZ() + 0.5;
        int slopeHeight = this.slope == BeltSlope.DOWNWARD ? -1 : this.slope == BeltSlope.UPWARD ? 1 : 0;
        this.itemStartX = centerX;
        this.itemStartY = centerY;
        this.itemStartZ = centerZ;
        this.itemStepX = this.slope == BeltSlope.VERTICAL ? 0.0 : this.facing.getStepX();
        this.itemStepY = slopeHeight;
        this.itemStepZ = this.slope == BeltSlope.VERTICAL ? 0.0 : this.facing.getStepZ();

        // Cover every possible Catnip belt offset
        // (-0.5 .. length - 0.5), not only the currently active item range.
        int totalOffset = Math.max(0, this.length - 1);
        double totalStepX;
        double totalStepY;
        double totalStepZ;
        // A vertical belt's body extends along Y by the sign of its facing's axis direction, while
        // flat and sloped belts extend along the facing horizontally and by the slope height
        // vertically.
        if (this.slope == BeltSlope.VERTICAL) {
            totalStepX = 0.0;
            totalStepY = this.facing.getAxisDirection().getStep();
            totalStepZ = 0.0;
        } else {
            totalStepX = this.facing.getStepX();
            totalStepY = slopeHeight;
            totalStepZ = this.facing.getStepZ();
        }
        // Grows the block's unit box toward the last segment: for length 5 facing east on an
        // upward slope it spans x..x+5 and y..y+5 from this block's corner; with length 0 or 1 it
        // is just this block.
        AABB completeBodyBounds = new AABB(pos).expandTowards(
            totalStepX * totalOffset,
            totalStepY * totalOffset,
            totalStepZ * totalOffset);
        // The end offset is at least 0.5, so a one-block belt still gets a path one block long
        // (center minus one block to center) before the 1.5 inflation.
        this.itemBounds = pathBounds(-0.5, Math.max(0.5, this.length - 0.5)).inflate(ITEM_RADIUS);
        if (this.controller) {
            // The controller renders every belt segment. Its whole item
            // path defines a finite maximum; expanding that AABB by the
            // block is only a cheap conservative cull around it.
            this.renderBounds = union(completeBodyBounds, this.itemBounds);
        } else {
            // Non-controller segments cover only their own body; a null result from a failed bake
            // falls back to the whole-belt body box.
            AABB localBodyBounds = localBodyBounds(state, this.slope, this.part, this.facing, belt.hasPulley());
            this.renderBounds = localBodyBounds == null
                ? completeBodyBounds
                : localBodyBounds.move(pos);
        }
        if (this.controller && this.length >= MIN_GROUPED_LENGTH) {
            // Ceiling division: length 20 gives 3 groups.
            int count = (this.length + GROUP_SIZE - 1) / GROUP_SIZE;
            AABB[] groups = new AABB[count];
            for (int group = 0; group < count; group++) {
                // Each group covers its eight segments plus one more block of offset on each side,
                // clamped to -0.5 and length + 0.5, so neighbours overlap: for length 20, group 0
                // spans -0.5..8.5, group 1 7.5..16.5, group 2 15.5..20.5.
                double start = Math.max(-0.5, group * GROUP_SIZE - 0.5);
                double end = Math.min(this.length + 0.5, (group + 1) * GROUP_SIZE + 0.5);
                groups[group] = pathBounds(start, end).inflate(ITEM_RADIUS);
            }
            this.itemGroupBounds = groups;
        } else {
            this.itemGroupBounds = new AABB[0];
        }
    }

    public static BeltRenderBounds create(BeltBlockEntity belt) {
        return new BeltRenderBounds(belt);
    }

    /**
     * Invalidate resource-derived bakes before a new resource generation renders.
     */
    public static void onResourceReload() {
        // Incrementing makes every existing snapshot fail hasCurrentResourceGeneration; clearing
        // forces the next non-controller snapshot to bake its body box again against the reloaded
        // models.
        RESOURCE_GENERATION.incrementAndGet();
        LOCAL_BODY_BOUNDS.clear();
    }

    /**
     * Return whether culling data was baked against the current resources.
     */
    public boolean hasCurrentResourceGeneration() {
        return this.boundsResourceGeneration == RESOURCE_GENERATION.get();
    }

    /**
     * Return whether the entity's mutable inputs still match this bounds cache.
     */
    public boolean matches(BeltBlockEntity belt) {
        BlockState state = belt.getBlockState();
        Direction currentFacing = state.hasProperty(BeltBlock.HORIZONTAL_FACING)
            ? state.getValue(BeltBlock.HORIZONTAL_FACING)
            : Direction.NORTH;
        BeltSlope currentSlope = state.hasProperty(BeltBlock.SLOPE)
            ? state.getValue(BeltBlock.SLOPE)
            : BeltSlope.HORIZONTAL;
        BeltPart currentPart = state.hasProperty(BeltBlock.PART)
            ? state.getValue(BeltBlock.PART)
            : BeltPart.MIDDLE;
        // Checks the resource generation first; the remaining terms compare the values the
        // constructor captured, using the same property defaults.
        return this.hasCurrentResourceGeneration()
            && this.blockPosition == belt.getBlockPos().asLong()
            && this.controllerPosition == belt.getController().asLong()
            && this.length == belt.beltLength
            && this.facing == currentFacing
            && this.slope == currentSlope
            && this.part == currentPart
            && this.controller == belt.isController();
    }

    /**
     * Return the cull box that conservatively covers the BER's emitted work.
     */
    public AABB renderBounds() {
        return this.renderBounds;
    }

    /**
     * Return the complete maximum path of a controller's emitted belt items.
     */
    public AABB itemBounds() {
        return this.itemBounds;
    }

    public int groupCount() {
        return this.itemGroupBounds.length;
    }

    /**
     * The index must lie in 0..groupCount()-1; out-of-range values hit the array's own bounds
     * check.
     */
    public AABB groupBounds(int group) {
        return this.itemGroupBounds[group];
    }

    /**
     * Maps an item offset to its group by whole segment: with length 20, offset 9.3 gives segment
     * 9 and group 1, while -0.2 (segment -1) and 20.0 (segment 20) return -1; the result depends
     * only on length, not on whether groups were built.
     */
    public int groupForOffset(float offset) {
        // Math.floor rather than a plain cast, so -0.2 becomes -1 and is rejected instead of
        // landing in segment 0.
        int segment = (int) Math.floor(offset);
        if (segment < 0 || segment >= this.length) {
            return -1;
        }
        return segment / GROUP_SIZE;
    }

    /**
     * Squared distance from a point to the straight segment between the item positions at offset
     * 0.5 (this block's center) and length - 0.5 (at least 0.5).
     */
    public double distanceToPathSquared(double x, double y, double z) {
        double lastOffset = Math.max(0.5, this.length - 0.5);
        double ax = itemX(0.5);
        double ay = itemY(0.5);
        double az = itemZ(0.5);
        double bx = itemX(lastOffset);
        double by = itemY(lastOffset);
        double bz = itemZ(lastOffset);
        double abx = bx - ax;
        double aby = by - ay;
        double abz = bz - az;
        double lengthSquared = abx * abx + aby * aby + abz * abz;
        // A one-block belt, or a vertical belt whose path has no step, collapses to a single
        // point, so the distance is to that point and the division below is avoided.
        if (lengthSquared == 0.0) {
            return squared(x - ax) + squared(y - ay) + squared(z - az);
        }
        // Projection of the point onto the segment as a fraction of its length; clamping to 0..1
        // picks the nearer endpoint beyond either end, e.g. segment (0,0,0)-(4,0,0) and point
        // (6,1,0) give 1.5, clamped to 1, closest (4,0,0), result 4 + 1 = 5.
        double projection = ((x - ax) * abx + (y - ay) * aby + (z - az) * abz) / lengthSquared;
        double clamped = Math.max(0.0, Math.min(1.0, projection));
        double closestX = ax + abx * clamped;
        double closestY = ay + aby * clamped;
        double closestZ = az + abz * clamped;
        return squared(x - closestX) + squared(y - closestY) + squared(z - closestZ);
    }

    /**
     * Uses the same 0.4375 upward lift as pathBounds, so these distances match the item path
     * boxes.
     */
    public double distanceToItemSquared(float offset, double x, double y, double z) {
        return squared(x - itemX(offset)) + squared(y - (itemY(offset) + 0.4375)) + squared(z - itemZ(offset));
    }

    /**
     * Box spanned by the lifted item positions at the two offsets; the endpoints are enough
     * because X and Z are linear in the offset and Y is monotonic.
     */
    private AABB pathBounds(double start, double end) {
        double startX = itemX(start);
        double startY = itemY(start) + 0.4375;
        double startZ = itemZ(start);
        double endX = itemX(end);
        double endY = itemY(end) + 0.4375;
        double endZ = itemZ(end);
        return new AABB(
            Math.min(startX, endX),
            Math.min(startY, endY),
            Math.min(startZ, endZ),
            Math.max(startX, endX),
            Math.max(startY, endY),
            Math.max(startZ, endZ));
    }

    private double itemX(double offset) {
        return this.itemStartX + this.itemStepX * (offset - 0.5);
    }

    /**
     * Vertical movement is zero below offset 0.5 and held beyond length - 0.5, so on an upward
     * belt of length 4 offsets 3.5 and 4.5 both give +3 and -0.5 gives 0, while X and Z keep
     * extending.
     */
    private double itemY(double offset) {
        double verticalMovement = offset < 0.5 ? 0.0 : this.itemStepY;
        verticalMovement *= Math.min(offset, this.length - 0.5) - 0.5;
        return this.itemStartY + verticalMovement;
    }

    private double itemZ(double offset) {
        return this.itemStartZ + this.itemStepZ * (offset - 0.5);
    }

    /**
     * Returns the baked box in block-local coordinates, or null if the bake for this key failed.
     */
    private static AABB localBodyBounds(BlockState state, BeltSlope slope, BeltPart part, Direction facing,
        boolean hasPulley) {
        LocalBoundsKey key = new LocalBoundsKey(slope, part, facing, hasPulley);
        // computeIfAbsent bakes at most once per key until the map is cleared; the state passed by
        // the first caller is the one used, since the key does not include it.
        return LOCAL_BODY_BOUNDS.computeIfAbsent(key, ignored -> bakeLocalBodyBounds(state, key)).bounds();
    }

    /**
     * Rebuilds the body as the renderer draws it: picks the partial by diagonal, start/end and
     * bottom, applies bodyPose, adds the pulley if present, and accumulates vertex extents;
     * missing vertex data, a non-finite position, an empty result or any thrown error yields
     * INVALID_LOCAL_BOUNDS.
     */
    private static LocalBounds bakeLocalBodyBounds(BlockState state, LocalBoundsKey key) {
        try {
            boolean downward = key.slope() == BeltSlope.DOWNWARD;
            boolean upward = key.slope() == BeltSlope.UPWARD;
            boolean diagonal = downward || upward;
            boolean start = key.part() == BeltPart.START;
            boolean end = key.part() == BeltPart.END;
            // By operator precedence this reads downward || (vertical && positive facing); those
            // cases swap start and end before the partial is chosen.
            if (downward || key.slope() == BeltSlope.VERTICAL
                && key.facing().getAxisDirection() == Direction.AxisDirection.POSITIVE) {
                boolean swap = start;
                start = end;
                end = swap;
            }

            PoseStack bodyPose = bodyPose(key.facing(), key.slope(), upward, diagonal);
            BoundsAccumulator bounds = new BoundsAccumulator();
            // Flat, sideways and vertical belts include both the top and bottom partials; diagonal
            // belts stop after the first, non-bottom one.
            boolean[] bottoms = { false, true };
            for (boolean bottom : bottoms) {
                // Use the exact Create model, Catnip SBB, and backend transform
                // consumed by the implementation; only the vertex positions are read.
                SuperByteBuffer belt = CachedBuffers.partial(
                    BeltRenderer.getBeltPartial(diagonal, start, end, bottom), state);
                if (!bounds.includeTransformed(belt, bodyPose.last().pose())) {
                    return INVALID_LOCAL_BOUNDS;
                }
                if (diagonal) {
                    break;
                }
            }

            if (key.hasPulley()) {
                // The pulley axle points up for sideways belts and otherwise along the facing's
                // clockwise neighbour, the horizontal axis across the belt.
                Direction axleFacing = key.slope() == BeltSlope.SIDEWAYS ? Direction.UP : key.facing().getClockWise();
                SuperByteBuffer pulley = CachedBuffers.partialDirectional(
                    AllPartialModels.BELT_PULLEY, state, axleFacing,
                    () -> pulleyPose(axleFacing));
                // The pulley spins, so its box must cover a full turn about the axle rather than
                // one pose.
                if (!bounds.includeRotating(pulley, axleFacing.getAxis())) {
                    return INVALID_LOCAL_BOUNDS;
                }
            }

            AABB local = bounds.build();
            // An accumulator that saw no vertex builds null, which also counts as a failed bake.
            return local == null ? INVALID_LOCAL_BOUNDS
                : new LocalBounds(local.inflate(BOUNDS_EPSILON));
        } catch (final Throwable ignored) {
            // Any failure falls back to the complete body bounds.
            return INVALID_LOCAL_BOUNDS;
        }
    }

    /**
     * Rotates about the block center so the model stays within its block: Y by the facing angle
     * plus 180 when upward and 270 when sideways, Z by 90 when sideways, and X by 90 for vertical
     * and sideways belts.
     */
    private static PoseStack bodyPose(Direction facing, BeltSlope slope, boolean upward, boolean diagonal) {
        PoseStack poseStack = new PoseStack();
        PoseTransformStack transform = TransformStack.of(poseStack);
        transform.center();
        transform.rotateYDegrees(AngleHelper.horizontalAngle(facing) + (upward ? 180 : 0)
            + (slope == BeltSlope.SIDEWAYS ? 270 : 0));
        transform.rotateZDegrees(slope == BeltSlope.SIDEWAYS ? 90 : 0);
        transform.rotateXDegrees(!diagonal && slope != BeltSlope.HORIZONTAL ? 90 : 0);
        transform.uncenter();
        return poseStack;
    }

    /** Duplicate the belt pulley transform for culling bounds. */
    private static PoseStack pulleyPose(Direction direction) {
        PoseStack poseStack = new PoseStack();
        PoseTransformStack transform = TransformStack.of(poseStack);
        transform.center();
        // X-axis pulleys first turn 90 degrees about Y and Y-axis pulleys 90 about X; every axis
        // then gets the common 90-degree X turn.
        if (direction.getAxis() == Direction.Axis.X) {
            transform.rotateYDegrees(90);
        }
        if (direction.getAxis() == Direction.Axis.Y) {
            transform.rotateXDegrees(90);
        }
        transform.rotateXDegrees(90);
        transform.uncenter();
        return poseStack;
    }

    private static AABB union(AABB left, AABB right) {
        return new AABB(
            Math.min(left.minX, right.minX),
            Math.min(left.minY, right.minY),
            Math.min(left.minZ, right.minZ),
            Math.max(left.maxX, right.maxX),
            Math.max(left.maxY, right.maxY),
            Math.max(left.maxZ, right.maxZ));
    }

    private static double squared(double value) {
        return value * value;
    }

    /**
     * Cache key for local body boxes; position and length are absent because the box is
     * block-local.
     */
    private record LocalBoundsKey(BeltSlope slope, BeltPart part, Direction facing, boolean hasPulley) {
    }

    /** Distinguishes an invalid exact bake from a valid Create belt AABB. */
    private record LocalBounds(AABB bounds) {
    }

    /**
     * Accumulates exact emitted vertex bounds without materializing Minecraft quads.
     */
    private static final class BoundsAccumulator {
        /**
         * Starting at opposite infinities lets the first included point set both minimum and
         * maximum.
         */
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;
        /**
         * Records whether any point was included, since the infinite start values do not form a
         * box.
         */
        private boolean populated;

        /**
         * Reads positions through the BeltBodyVboSource accessors; returns false when the buffer
         * does not expose them, reports no vertices, or yields a non-finite transformed vertex,
         * and the caller then discards the whole bake.
         */
        private boolean includeTransformed(SuperByteBuffer buffer, Matrix4f transform) {
            if (!(buffer instanceof BeltBodyVboSource source)) {
                return false;
            }
            int count = source.stellar$beltVertexCount();
            if (count <= 0) {
                return false;
            }
            Vector4f position = new Vector4f();
            for (int vertex = 0; vertex < count; vertex++) {
                position.set(
                    source.stellar$beltX(vertex),
                    source.stellar$beltY(vertex),
                    source.stellar$beltZ(vertex),
                    1.0f).mul(transform);
                if (!include(position.x(), position.y(), position.z())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Reads raw vertex positions and encloses every orientation about an axis through the
         * block center: axial extent from the lowest and highest coordinate, cross-section a
         * square whose half-width is the largest distance of any vertex from the center line; on
         * X, a vertex at y 0.9, z 0.5 gives radius 0.4, so Y and Z span 0.1..0.9.
         */
        private boolean includeRotating(SuperByteBuffer buffer, Direction.Axis axis) {
            if (!(buffer instanceof BeltBodyVboSource source)) {
                return false;
            }
            int count = source.stellar$beltVertexCount();
            if (count <= 0) {
                return false;
            }
            double low = Double.POSITIVE_INFINITY;
            double high = Double.NEGATIVE_INFINITY;
            double radius = 0.0;
            for (int vertex = 0; vertex < count; vertex++) {
                double x = source.stellar$beltX(vertex);
                double y = source.stellar$beltY(vertex);
                double z = source.stellar$beltZ(vertex);
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                    return false;
                }
                double axial;
                double radialA;
                double radialB;
                switch (axis) {
                    case X -> {
                        axial = x;
                        radialA = y - 0.5;
                        radialB = z - 0.5;
                    }
                    case Y -> {
                        axial = y;
                        radialA = x - 0.5;
                        radialB = z - 0.5;
                    }
                    case Z -> {
                        axial = z;
                        radialA = x - 0.5;
                        radialB = y - 0.5;
                    }
                    default -> throw new IllegalStateException("Unknown belt pulley axis " + axis);
                }
                low = Math.min(low, axial);
                high = Math.max(high, axial);
                // Math.hypot gives the vertex's distance from the axis line at (0.5, 0.5) in the
                // two other coordinates.
                radius = Math.max(radius, Math.hypot(radialA, radialB));
            }
            return switch (axis) {
                case X -> include(low, 0.5 - radius, 0.5 - radius)
                    && include(high, 0.5 + radius, 0.5 + radius);
                case Y -> include(0.5 - radius, low, 0.5 - radius)
                    && include(0.5 + radius, high, 0.5 + radius);
                case Z -> include(0.5 - radius, 0.5 - radius, low)
                    && include(0.5 + radius, 0.5 + radius, high);
            };
        }

        /**
         * Non-finite coordinates leave the box unchanged and return false so the caller can abort.
         */
        private boolean include(double x, double y, double z) {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                return false;
            }
            this.minX = Math.min(this.minX, x);
            this.minY = Math.min(this.minY, y);
            this.minZ = Math.min(this.minZ, z);
            this.maxX = Math.max(this.maxX, x);
            this.maxY = Math.max(this.maxY, y);
            this.maxZ = Math.max(this.maxZ, z);
            this.populated = true;
            return true;
        }

        /**
         * Null when no point was included.
         */
        private AABB build() {
            return this.populated
                ? new AABB(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ)
                : null;
        }
    }
}
