/*
 * Checks three small math helpers: the squared distance from the camera to a segment, packing of
 * normals into signed bytes, and which poses the tangent cache accepts.
 */
package org.quatelor.stellarcreateoptimization.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class RenderMathTest {
    @Test
    void cameraDistanceUsesTheClosestPointOfTheSegment() {
        // The arguments are camera, segment start and segment end. Camera (3,1,0) clamps to the
        // end point (2,0,0), giving 1+1 = 2.
        assertEquals(2.0D, CameraDistance.squaredToSegment(3, 1, 0, 0, 0, 0, 2, 0, 0));
        // (1,1,0) projects inside the segment onto (1,0,0), a squared distance of 1.
        assertEquals(1.0D, CameraDistance.squaredToSegment(1, 1, 0, 0, 0, 0, 2, 0, 0));
        // (-1,1,0) clamps to the start point, giving 1+1 = 2.
        assertEquals(2.0D, CameraDistance.squaredToSegment(-1, 1, 0, 0, 0, 0, 2, 0, 0));
        // A zero-length segment at the origin gives the plain squared length of (1,2,3): 1+4+9 =
        // 14.
        assertEquals(14.0D, CameraDistance.squaredToSegment(1, 2, 3, 0, 0, 0, 0, 0, 0));
    }

    @Test
    void packedNormalsRoundTripAsSignedBytes() {
        // 1.0 packs to 0x7F, with x in the lowest byte and w in the highest.
        assertEquals(0x7F00007F, PackedNormal.pack(1, 0, 0, 1));
        assertEquals(1.0F, PackedNormal.unpackX(0x7F00007F));
        assertEquals(1.0F, PackedNormal.unpackW(0x7F00007F));
        int packed = PackedNormal.pack(0, -1, 0.5F, -1);
        assertEquals(0.0F, PackedNormal.unpackX(packed));
        assertEquals(-1.0F, PackedNormal.unpackY(packed));
        // 0.5 packs to 63 (0.5 times 127 is 63.5, truncated), so it reads back as 63/127 rather
        // than exactly 0.5.
        assertEquals(63 / 127.0F, PackedNormal.unpackZ(packed));
        assertEquals(-1.0F, PackedNormal.unpackW(packed));
    }

    @Test
    void tangentCacheAcceptsOnlyRigidPoses() {
        assertTrue(StaticModelTangentCache.supportsPose(new Matrix4f(), new Matrix3f()));
        // A translation followed by a rotation is rigid, and its normal matrix is its own upper
        // 3x3.
        Matrix4f rotated = new Matrix4f().translate(5, -3, 2).rotateY(0.7F);
        assertTrue(StaticModelTangentCache.supportsPose(rotated, rotated.get3x3(new Matrix3f())));
        // A normal matrix that does not match the pose is rejected.
        assertFalse(StaticModelTangentCache.supportsPose(rotated, new Matrix3f()));
        // Uniform scaling is rejected, and so is a mirror, whose determinant is negative.
        assertFalse(StaticModelTangentCache.supportsPose(new Matrix4f().scale(2), new Matrix3f().scale(2)));
        assertFalse(StaticModelTangentCache.supportsPose(new Matrix4f().scale(-1, 1, 1), new Matrix3f().scale(-1, 1, 1)));
        // In JOML, m03 sits in the bottom row, so setting it makes the matrix non-affine.
        assertFalse(StaticModelTangentCache.supportsPose(new Matrix4f().m03(1), new Matrix3f()));
    }
}
