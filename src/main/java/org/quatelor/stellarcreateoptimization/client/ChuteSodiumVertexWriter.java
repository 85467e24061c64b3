/*
 * Writes a baked quad straight into a VertexBufferWriter through BakedModelEncoder when the
 * consumer supports one, and reports whether it did.
 */
package org.quatelor.stellarcreateoptimization.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.client.model.quad.BakedQuadView;
import net.caffeinemc.mods.sodium.client.render.immediate.model.BakedModelEncoder;
import net.minecraft.client.renderer.block.model.BakedQuad;

public final class ChuteSodiumVertexWriter {
    private ChuteSodiumVertexWriter() {
    }

    /**
     * Returns false without writing anything when VertexBufferWriter.tryOf finds no writer,
     * leaving the caller to draw the quad another way. The tint is converted to ABGR with alpha
     * forced to 255, and the quad's sprite is marked active only after its vertices are written.
     */
    public static boolean write(VertexConsumer vertexConsumer, PoseStack.Pose pose, BakedQuad quad, int tint,
                                int packedLight, int packedOverlay) {
        VertexBufferWriter writer = VertexBufferWriter.tryOf(vertexConsumer);
        if (writer == null) {
            return false;
        }
        BakedModelEncoder.writeQuadVertices(writer, pose, (BakedQuadView) (Object) quad, ColorARGB.toABGR(tint, 255),
                packedLight, packedOverlay, true);
        SpriteUtil.INSTANCE.markSpriteActive(quad.getSprite());
        return true;
    }
}
