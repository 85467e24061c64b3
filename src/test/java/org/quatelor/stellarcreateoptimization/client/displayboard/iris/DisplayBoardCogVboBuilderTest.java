/*
 * Packs a one-quad template mesh for a shadow pass into native memory, then reads the last
 * vertex's fields back at fixed byte offsets.
 */
package org.quatelor.stellarcreateoptimization.client.displayboard.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.createmod.catnip.render.TemplateMesh;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

class DisplayBoardCogVboBuilderTest {
    @Test
    void shadowPassPacksWhiteFullBrightVerticesWithNoTangent() {
        // One quad with u of 0, 1, 1, 0 and a +Y template normal carrying a non-zero fourth byte.
        TemplateMesh mesh = new TemplateMesh(4) {
            {
                for (int i = 0; i < 4; i++) {
                    u[i] = i == 1 || i == 2 ? 1f : 0f;
                    color[i] = 0xFF00FF00;
                    // A +Y normal whose top byte is non-zero, so the output shows whether that
                    // byte is cleared.
                    normal[i] = 0x7F007F00;
                }
            }
        };
        var packed = DisplayBoardCogVboBuilder.build(mesh, 0, true, new DisplayBoardCogVboBuilder.RenderedIds(5, 6, 7));
        try {
            // The fourth vertex starts three strides past the base address.
            long last = packed.address() + 3L * DisplayBoardCogVboBuilder.STRIDE;
            // Four vertices at 52 bytes each give 208.
            assertEquals(208L, packed.bytes());
            // The template colour 0xFF00FF00 comes out as -1, with every bit set, which is opaque
            // white.
            assertEquals(-1, MemoryUtil.memGetInt(last + 12));
            // 15728880 is 0xF000F0, the full-bright packed light.
            assertEquals(15728880, MemoryUtil.memGetInt(last + 24));
            // The normal keeps its lower bytes, with the fourth byte cleared.
            assertEquals(0x00007F00, MemoryUtil.memGetInt(last + 28));
            // The short at offset 34 carries the middle id, 6.
            assertEquals(6, MemoryUtil.memGetShort(last + 34));
            // 0.5 equals the mean of the quad's u values 0, 1, 1 and 0.
            assertEquals(0.5f, MemoryUtil.memGetFloat(last + 36));
            assertEquals(-1, MemoryUtil.memGetInt(last + 44));
            // The tangent slot holds zero.
            assertEquals(0, MemoryUtil.memGetInt(last + 48));
        } finally {
            // Freeing in finally releases the native buffer even when an assertion fails.
            MemoryUtil.nmemFree(packed.address());
        }
    }
}
