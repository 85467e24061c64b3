// Stand-in for Sodium's BakedModelEncoder (net.caffeinemc.mods.sodium.client.render.immediate.model): called members only; writes nothing.
package net.caffeinemc.mods.sodium.client.render.immediate.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;

public final class BakedModelEncoder {
    private BakedModelEncoder() {
    }

    /**
     * Sodium's version pushes the quad's four transformed vertices to writer.
     */
    public static void writeQuadVertices(VertexBufferWriter writer, PoseStack.Pose matrices, ModelQuadView quad, int color,
            int light, int overlay, boolean colorize) {
    }
}
