/*
 * Tests the compiled geometry of one chain span: eight vertices forming two crossed planes along
 * the chain from start to end, and a narrower far variant. It also checks the span's padded box
 * and the bit-exact test that decides whether a compiled span still fits its inputs.
 */
package org.quatelor.stellarcreateoptimization.client.chainconveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity.ConnectionStats;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ChainConveyorRenderConnectionTest {
    private static final double EPSILON = 1.0E-4;
    // A span going +2 x, +1 y, -2 z: length 3, with both a yaw and a pitch to undo.
    private static final Vec3 START = new Vec3(0.5, 0.5, 0.5);
    private static final Vec3 END = new Vec3(2.5, 1.5, -1.5);
    private static final ConnectionStats STATS = new ConnectionStats(12.5F, 3.0F, START, END);
    private static final BlockPos TARGET = new BlockPos(2, 1, -2);

    @Test
    void compiledSpanIsTwoCrossedPlanesAlongTheChain() {
        ChainConveyorRenderConnection connection = ChainConveyorRenderConnection.compile(BlockPos.ZERO, TARGET, STATS);
        // The near variant stores x, y and z for 8 vertices, 24 floats.
        float[] near = connection.vertices(false);
        assertEquals(24, near.length);

        // axis is the unit vector along the chain, so each vertex splits into a part along it,
        // which must be 0 or 3, and a radial part, which must be 0.09375 long.
        double[] axis = {(END.x - START.x) / 3, (END.y - START.y) / 3, (END.z - START.z) / 3};
        double[][] offsets = new double[8][];
        for (int vertex = 0; vertex < 8; vertex++) {
            double[] offset = {near[vertex * 3] - START.x, near[vertex * 3 + 1] - START.y, near[vertex * 3 + 2] - START.z};
            double along = dot(offset, axis);
            // Order per plane: far, near, near, far.
            assertEquals(vertex % 4 == 0 || vertex % 4 == 3 ? 3.0 : 0.0, along, EPSILON, "vertex " + vertex);
            double[] radial = {offset[0] - along * axis[0], offset[1] - along * axis[1], offset[2] - along * axis[2]};
            assertEquals(0.09375, Math.sqrt(dot(radial, radial)), EPSILON, "vertex " + vertex);
            offsets[vertex] = radial;
        }
        // Each plane spans opposite sides of the axis, and the two planes cross at a right angle.
        assertEquals(-0.09375 * 0.09375, dot(offsets[1], offsets[2]), EPSILON);
        assertEquals(-0.09375 * 0.09375, dot(offsets[5], offsets[6]), EPSILON);
        assertEquals(0.0, dot(offsets[1], offsets[5]), EPSILON);

        float[] far = connection.vertices(true);
        double[] farOffset = {far[3] - START.x, far[4] - START.y, far[5] - START.z};
        // The far variant sits closer to the axis, at 0.0625 instead of 0.09375.
        assertEquals(0.0625, Math.sqrt(dot(farOffset, farOffset)), EPSILON);

        // The box spans the start and end points and grows 0.1875 on every side.
        assertEquals(new AABB(0.5, 0.5, -1.5, 2.5, 1.5, 0.5).inflate(0.1875), connection.chainBounds());
        assertEquals(TARGET, connection.targetPos());
    }

    @Test
    void matchesOnlyBitIdenticalInputs() {
        ChainConveyorRenderConnection connection = ChainConveyorRenderConnection.compile(BlockPos.ZERO, TARGET, STATS);
        // A new but equal ConnectionStats still matches, so the check compares values, not object
        // identity.
        assertTrue(connection.matches(BlockPos.ZERO, TARGET, new ConnectionStats(12.5F, 3.0F, START, END)));

        // The same relative target from a moved conveyor is another span.
        assertFalse(connection.matches(new BlockPos(0, 1, 0), TARGET, STATS));
        // Any float change, even 3.0 to 3.0001, fails the match.
        assertFalse(connection.matches(BlockPos.ZERO, TARGET, new ConnectionStats(12.5F, 3.0001F, START, END)));
        // -0.0 equals 0.0 under ==, but not bit for bit.
        ChainConveyorRenderConnection atZero = ChainConveyorRenderConnection.compile(BlockPos.ZERO, TARGET,
                new ConnectionStats(0.0F, 3.0F, START, END));
        assertFalse(atZero.matches(BlockPos.ZERO, TARGET, new ConnectionStats(-0.0F, 3.0F, START, END)));
        // Moving one end point by 0.25 fails the match as well.
        assertFalse(connection.matches(BlockPos.ZERO, TARGET, new ConnectionStats(12.5F, 3.0F, START, new Vec3(2.5, 1.5, -1.25))));
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
