/*
 * Tries to write a baked quad straight through Sodium's VertexBufferWriter, returning false and
 * writing nothing when the consumer offers no such writer.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.jellysquid.mods.sodium.client.model.quad.BakedQuadView;
import me.jellysquid.mods.sodium.client.render.immediate.model.BakedModelEncoder;
import me.jellysquid.mods.sodium.client.render.texture.SpriteUtil;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.minecraft.client.renderer.block.model.BakedQuad;

/**
 * Writes a baked quad directly into Sodium's vertex buffer when the consumer supports it.
 */
public final class ChuteEmbeddiumVertexWriter {
    private ChuteEmbeddiumVertexWriter() {}

    public static boolean write(
        VertexConsumer vertices,
        PoseStack.Pose pose,
        BakedQuad quad,
        int color,
        int packedLight,
        int packedOverlay
    ) {
        // tryOf yields null for consumers that cannot take direct writes, which leaves the quad
        // for the caller to handle.
        VertexBufferWriter writer = VertexBufferWriter.tryOf(vertices);
        if (writer == null) {
            return false;
        }

        // The Object step in the cast lets BakedQuad be cast to BakedQuadView; it succeeds only if
        // the runtime class implements that interface. toABGR is called with alpha fixed at 255.
        BakedModelEncoder.writeQuadVertices(
            writer,
            pose,
            (BakedQuadView) (Object) quad,
            ColorARGB.toABGR(color, 255),
            packedLight,
            packedOverlay);
        // Keep the quad's sprite marked as in use for animation updates.
        SpriteUtil.markSpriteActive(quad.m_173410_());
        return true;
    }
}
