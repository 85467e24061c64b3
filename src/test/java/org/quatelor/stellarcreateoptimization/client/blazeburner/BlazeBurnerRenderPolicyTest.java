/*
 * Tests the blaze burner render helpers. The checks cover when a settled animation tick may be
 * skipped, how a rigid pose plus a y offset packs into twelve floats, and which matrices that
 * compact layout accepts. They also cover how a phase maps to one of 25 buckets and where each
 * field of a terrain vertex lands in a 52-byte stride. All inputs are built inline and compared
 * with traced values.
 */
package org.quatelor.stellarcreateoptimization.client.blazeburner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class BlazeBurnerRenderPolicyTest {
    /**
     * Holds the first, sixth and seventh arguments at true and the fifth and last at 4 and 90, so
     * each test varies only the activity flags, the generation and the two targets.
     */
    private static boolean skip(boolean active, boolean lastActive, long generation, float animTarget, float angleTarget) {
        return BlazeBurnerAnimationPolicy.shouldSkip(true, active, lastActive, generation, 4L, true, true,
                angleTarget, animTarget, 90f);
    }

    @Test
    void settledAnimationWithUnchangedInputsIsSkipped() {
        // An idle head with animation target 0 is skipped even though its angle target 33 differs
        // from 90; an active head at target 1 facing 90 is skipped too.
        assertTrue(skip(false, false, 4L, 0f, 33f));
        assertTrue(skip(true, true, 4L, 1f, 90f));
    }

    @Test
    void anyChangedInputRunsTheAnimationTick() {
        // With the first flag off, or later the sixth, the tick runs although the other inputs are
        // unchanged.
        assertFalse(BlazeBurnerAnimationPolicy.shouldSkip(false, false, false, 4L, 4L, true, true, 0f, 0f, 0f));
        // For an idle head a new generation (5 against 4) or a nonzero animation target runs the
        // tick; a head that just became active, or an active head whose angle target moves to 45,
        // runs it as well.
        assertFalse(skip(false, false, 5L, 0f, 33f));
        assertFalse(skip(true, false, 4L, 1f, 90f));
        assertFalse(skip(false, false, 4L, 1f, 33f));
        assertFalse(skip(true, true, 4L, 1f, 45f));
        assertFalse(BlazeBurnerAnimationPolicy.shouldSkip(true, false, false, 4L, 4L, false, true, 0f, 0f, 0f));
        // An active head faces a fixed angle, so the player moving changes nothing.
        assertTrue(skip(true, true, 9L, 1f, 90f));
    }

    @Test
    void compactPoseAddsTheYOffsetAlongTheBaseYAxis() {
        float[] packed = new float[12];
        // Translation (5, 0, 0) with no rotation, plus 2 along the base y axis, yields the rows [1
        // 0 0 5], [0 1 0 2], [0 0 1 0]: a 3 by 4 matrix stored row by row.
        BlazeBurnerInstancePolicy.writeYTranslatedCompactPose(packed, 0, new Matrix4f().translate(5, 0, 0), 2f);
        assertArrayEquals(new float[] {1, 0, 0, 5, 0, 1, 0, 2, 0, 0, 1, 0}, packed);
    }

    @Test
    void onlyProperRigidPosesFitTheCompactLayout() {
        // Rotation plus translation is accepted. A uniform scale of 2, a mirror (x scale -1) and a
        // nonzero m03, which JOML places in the bottom row, are all refused.
        assertTrue(BlazeBurnerInstancePolicy.supportsRigidPose(new Matrix4f().rotateY(0.7f).translate(1, 2, 3)));
        assertFalse(BlazeBurnerInstancePolicy.supportsRigidPose(new Matrix4f().scale(2f)));
        assertFalse(BlazeBurnerInstancePolicy.supportsRigidPose(new Matrix4f().scale(-1f, 1f, 1f)));
        assertFalse(BlazeBurnerInstancePolicy.supportsRigidPose(new Matrix4f().m03(0.5f)));
    }

    @Test
    void phaseBucketsCoverEveryResidue() {
        // The results match a Java remainder by 13 shifted up by 12: -27 % 13 = -1 gives 11, 40 %
        // 13 = 1 gives 13, and -12 gives 0. Integer.MAX_VALUE - 11 leaves 12, giving the top
        // bucket 24. phaseResidue undoes the shift, and 25 is past the last bucket.
        assertEquals(11, BlazeBurnerInstancePolicy.phaseBucket(-27));
        assertEquals(13, BlazeBurnerInstancePolicy.phaseBucket(40));
        assertEquals(0, BlazeBurnerInstancePolicy.phaseBucket(-12));
        assertEquals(24, BlazeBurnerInstancePolicy.phaseBucket(Integer.MAX_VALUE - 11));
        assertEquals(-1, BlazeBurnerInstancePolicy.phaseResidue(BlazeBurnerInstancePolicy.phaseBucket(-27)));
        assertThrows(IndexOutOfBoundsException.class, () -> BlazeBurnerInstancePolicy.phaseResidue(25));
    }

    @Test
    void terrainLayoutSizesAndMidBlock() {
        assertEquals(0x00E00010, BlazeBurnerTerrainLayout.computeMidBlock(.25f, .5f, 1f, 0, 0, 0));
        // 53248 / 1024 = 52 bytes per vertex, the stride used below.
        assertEquals(53248L, BlazeBurnerTerrainLayout.vertexBytes(1024));
        assertEquals(296L, BlazeBurnerTerrainLayout.bakedPayloadBytes(8));
        // A count of 6 is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> BlazeBurnerTerrainLayout.bakedPayloadBytes(6));
    }

    @Test
    void terrainVertexLandsAtTheIrisTerrainOffsets() {
        // Little-endian, as the builders' native-order buffers are; vertex 1 starts at byte 52.
        ByteBuffer buffer = ByteBuffer.allocate(104).order(ByteOrder.LITTLE_ENDIAN);
        // Writes go to vertex index × 52 by absolute puts, which is why the buffer's position is
        // still 0 afterwards.
        BlazeBurnerTerrainLayout.writeVertex(buffer, 1, 1f, 2f, 3f, 0xFF112233, .25f, .75f, 0x00F000F0, 0x007F00,
                (short) 7, (short) 9, .5f, .625f, 0x12345678, 0x00E00010);
        int o = 52;
        assertEquals(0, buffer.position());
        assertEquals(3f, buffer.getFloat(o + 8));
        assertEquals(0xFF112233, buffer.getInt(o + 12));
        assertEquals(.75f, buffer.getFloat(o + 20));
        assertEquals(0x00F000F0, buffer.getInt(o + 24));
        assertEquals(0x007F00, buffer.getInt(o + 28));
        assertEquals(7, buffer.getShort(o + 32));
        assertEquals(9, buffer.getShort(o + 34));
        assertEquals(.625f, buffer.getFloat(o + 40));
        assertEquals(0x12345678, buffer.getInt(o + 44));
        // The mid-block offsets keep their three bytes; byte 51 of the vertex is forced to 0xFF.
        assertEquals(0xFFE00010, buffer.getInt(o + 48));
    }
}
