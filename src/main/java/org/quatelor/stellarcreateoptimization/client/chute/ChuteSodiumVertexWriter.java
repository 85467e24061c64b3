/*
 * Writes a chute's baked quad straight into Sodium's vertex buffer writer when the consumer
 * supports it. A true result means the quad was written, and false tells the caller to submit it
 * the vanilla way. The first LinkageError switches the writer off for the rest of the session.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.client.model.quad.BakedQuadView;
import net.caffeinemc.mods.sodium.client.render.immediate.model.BakedModelEncoder;
import net.minecraft.client.renderer.block.model.BakedQuad;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.client.render.SodiumVertexBufferBridge;

public final class ChuteSodiumVertexWriter {
    /**
     * Set once on a LinkageError and never cleared.
     */
    private static volatile boolean unsupported;

    private ChuteSodiumVertexWriter() {
    }

    public static boolean write(
            VertexConsumer vertices,
            PoseStack.Pose pose,
            BakedQuad quad,
            int color,
            int packedLight,
            int packedOverlay
    ) {
        if (unsupported) {
            return false;
        }
        // Null when the consumer is not backed by a Sodium vertex buffer writer.
        VertexBufferWriter writer = SodiumVertexBufferBridge.tryOf(vertices);
        if (writer == null) {
            return false;
        }
        try {
            // The cast goes through Object because BakedQuad and BakedQuadView are unrelated at
            // compile time; at runtime the quad must implement BakedQuadView. The colour is
            // converted to ABGR with alpha forced to 255.
            BakedModelEncoder.writeQuadVertices(
                    writer,
                    pose,
                    (BakedQuadView) (Object) quad,
                    ColorARGB.toABGR(color, 255),
                    packedLight,
                    packedOverlay,
                    true
            );
            // Reports the quad's sprite to Sodium as in use, since this path bypasses the normal
            // quad submission.
            SpriteUtil.INSTANCE.markSpriteActive(quad.getSprite());
            return true;
        } catch (LinkageError error) {
            unsupported = true;
            StellarCreateOptimization.LOGGER.warn(
                    "Disabling chute Sodium quad writer due to API mismatch; retaining vanilla quad submission",
                    error
            );
            return false;
        }
    }
}
