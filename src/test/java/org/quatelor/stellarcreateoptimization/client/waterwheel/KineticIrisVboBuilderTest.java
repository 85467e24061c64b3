/*
 * Tests how KineticIrisVboBuilder packs a Create template mesh into native memory in Iris vertex
 * layouts. build applies the pose to positions, takes the per-channel maximum of template and
 * packed light, and writes the rendered ids. It returns a PackedMesh whose native address each
 * test frees with nmemFree in a finally block. A TERRAIN vertex is 52 bytes and an ENTITY vertex
 * 54. Shadow passes write white, full-bright vertices. Layouts other than Iris formats, and meshes
 * that are not whole quads, are refused.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.createmod.catnip.render.MutableTemplateMesh;
import net.irisshaders.iris.vertices.IrisVertexFormats;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticIrisVboBuilder.Layout;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticIrisVboBuilder.PackedMesh;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticIrisVboBuilder.RenderedIds;

class KineticIrisVboBuilderTest {
    /**
     * The distinct values 1, 2 and 3 let the tests find each id inside the packed vertex.
     */
    private static final RenderedIds IDS = new RenderedIds(1, 2, 3);

    /** One flat quad, template color 0xFF112233 (ABGR), template light 0x00500020. */
    private static MutableTemplateMesh quad(int vertices) {
        MutableTemplateMesh mesh = new MutableTemplateMesh(vertices);
        float[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i < vertices; i++) {
            // Corners repeat every four vertices, so quad(6) repeats the first two corners and is
            // not made of whole quads.
            float[] corner = corners[i % 4];
            mesh.x(i, corner[0]);
            mesh.z(i, corner[1]);
            mesh.u(i, corner[0]);
            mesh.v(i, corner[1]);
            mesh.color(i, 0xFF112233);
            mesh.light(i, 0x00500020);
            mesh.overlay(i, 0x000A0000);
            mesh.normal(i, NormI8.pack(0.0F, 1.0F, 0.0F));
        }
        return mesh;
    }

    @Test
    void wheelMeshIsPackedIntoTheIrisTerrainLayout() {
        assertSame(Layout.TERRAIN, Layout.from(IrisVertexFormats.TERRAIN));
        PackedMesh mesh = KineticIrisVboBuilder.build(quad(4), new Matrix4f().translate(1, 2, 3), new Matrix3f(),
                Layout.TERRAIN, 0x00A00010, false, IDS);
        try {
            assertEquals(4 * 52L, mesh.bytes());
            // The second vertex sits at corner (1,0), so the translation by (1,2,3) puts it at
            // (2,2,3).
            long second = mesh.address() + 52L;
            assertEquals(2.0F, MemoryUtil.memGetFloat(second));
            assertEquals(2.0F, MemoryUtil.memGetFloat(second + 4L));
            assertEquals(3.0F, MemoryUtil.memGetFloat(second + 8L));
            assertEquals(0xFF112233, MemoryUtil.memGetInt(second + 12L));
            // Per channel maximum of template and packed light.
            assertEquals(0x00A00020, MemoryUtil.memGetInt(second + 24L));
            assertEquals(NormI8.pack(0.0F, 1.0F, 0.0F), MemoryUtil.memGetInt(second + 28L));
            assertEquals(1, MemoryUtil.memGetShort(second + 32L));
            assertEquals(2, MemoryUtil.memGetShort(second + 34L));
            // Both values are 0.5, the mean of the quad's u and v coordinates.
            assertEquals(0.5F, MemoryUtil.memGetFloat(second + 36L));
            assertEquals(0.5F, MemoryUtil.memGetFloat(second + 40L));
        } finally {
            MemoryUtil.nmemFree(mesh.address());
        }
    }

    @Test
    void shadowPassWritesFullBrightWhiteWithoutTangent() {
        PackedMesh mesh = KineticIrisVboBuilder.build(quad(4), new Matrix4f(), new Matrix3f(), Layout.TERRAIN,
                0, true, IDS);
        try {
            // -1 is 0xFFFFFFFF, opaque white in every channel.
            assertEquals(-1, MemoryUtil.memGetInt(mesh.address() + 12L));
            // 0x00F000F0 is the full-bright light value, replacing the light computed for this
            // mesh.
            assertEquals(0x00F000F0, MemoryUtil.memGetInt(mesh.address() + 24L));
            // Offset 44 holds -1 instead of a computed tangent.
            assertEquals(-1, MemoryUtil.memGetInt(mesh.address() + 44L));
        } finally {
            MemoryUtil.nmemFree(mesh.address());
        }
    }

    @Test
    void tintSwapsChannelOrderAndEntityLayoutShifts() {
        MutableTemplateMesh white = quad(4);
        for (int i = 0; i < 4; i++) {
            white.color(i, -1);
        }
        // ARGB red tint over an ABGR white template gives ABGR red.
        PackedMesh mesh = KineticIrisVboBuilder.build(white, new Matrix4f(), new Matrix3f(), Layout.ENTITY,
                0x00A00010, false, IDS, 0xFFFF0000);
        try {
            // The ENTITY layout writes the template overlay 0x000A0000 at offset 24. That pushes
            // light to 28 and the third id to 40, for a 54-byte vertex.
            assertEquals(4 * 54L, mesh.bytes());
            assertEquals(0xFF0000FF, MemoryUtil.memGetInt(mesh.address() + 12L));
            assertEquals(0x000A0000, MemoryUtil.memGetInt(mesh.address() + 24L));
            assertEquals(0x00A00020, MemoryUtil.memGetInt(mesh.address() + 28L));
            assertEquals(3, MemoryUtil.memGetShort(mesh.address() + 40L));
        } finally {
            MemoryUtil.nmemFree(mesh.address());
        }
    }

    @Test
    void onlyIrisFormatsAndWholeQuadsAreAccepted() {
        assertNull(Layout.from(DefaultVertexFormat.BLOCK));
        // Six vertices are not whole quads, so the build throws.
        assertThrows(IllegalArgumentException.class, () -> KineticIrisVboBuilder.build(quad(6), new Matrix4f(),
                new Matrix3f(), Layout.TERRAIN, 0, false, IDS));
        // buildWithInstanceLight refuses the ENTITY layout.
        assertThrows(IllegalArgumentException.class, () -> KineticIrisVboBuilder.buildWithInstanceLight(quad(4),
                new Matrix4f(), new Matrix3f(), Layout.ENTITY, IDS));
    }
}
