package org.quatelor.stellarcreateoptimization.client.chainconveyor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

public final class ChainConveyorSpanRenderer {
    private ChainConveyorSpanRenderer() {
    }

    /**
     * Draws one chain span. It tries the direct Sodium writer first and falls back to per-vertex
     * VertexConsumer calls when that is disabled or returns false. Both paths emit the same
     * vertices.
     */
    public static void render(PoseStack.Pose pose, VertexConsumer consumer, float vOffset, ChainConveyorRenderConnection connection,
                              int lightFront, int lightBack, boolean back) {
        float length = connection.chainLength();
        // The back face uses a fixed 1/16-tall V strip at U 3/16..1/4. The front starts at vOffset
        // and stretches by the chain length, e.g. vOffset 0.25 and length 2.5 give V 0.25..2.75.
        float minV = back ? 0.0f : vOffset;
        float maxV = back ? 1.0f / 16.0f : minV + length;
        float minU = back ? 3.0f / 16.0f : 0.0f;
        float maxU = back ? 1.0f / 4.0f : 3.0f / 16.0f;
        boolean singlePlane = ChainConveyorRenderOptimization.useFarSinglePlane(back);
        float[] vertices = connection.vertices(back);
        float packedNormalX = connection.normalX();
        float packedNormalY = connection.normalY();
        float packedNormalZ = connection.normalZ();

        if (ChainConveyorRenderOptimization.useDirectVertexWriter()
            && ChainConveyorSodiumVertexWriter.writeTransformed(pose, consumer, vertices, packedNormalX, packedNormalY, packedNormalZ,
                minU, maxU, minV, maxV, lightFront, lightBack, back, singlePlane)) {
            return;
        }

        // Offset 0 is the first plane. Offset 12 is the second, written only when the far
        // single-plane option is off for this side.
        renderDoubleSidedQuad(pose, consumer, vertices, 0, packedNormalX, packedNormalY, packedNormalZ, minU, maxU, minV, maxV, lightFront, lightBack);
        if (!singlePlane) {
            // The U offset must match the 0.1875 used by ChainConveyorSodiumVertexWriter, or the
            // two paths would texture differently.
            float mirroredU = minU + (back ? 0.0f : 3.0f / 16.0f);
            float mirroredMaxU = maxU + (back ? 0.0f : 3.0f / 16.0f);
            renderDoubleSidedQuad(pose, consumer, vertices, 12, packedNormalX, packedNormalY, packedNormalZ, mirroredU, mirroredMaxU, minV, maxV, lightFront, lightBack);
        }
    }

    private static void renderDoubleSidedQuad(PoseStack.Pose pose, VertexConsumer consumer, float[] vertices, int base,
                                              float packedNormalX, float packedNormalY, float packedNormalZ,
                                              float minU, float maxU, float minV, float maxV, int lightFront, int lightBack) {
        renderQuad(pose, consumer, vertices, base, base + 3, base + 6, base + 9, packedNormalX, packedNormalY, packedNormalZ, minU, maxU, minV, maxV, lightFront, lightBack);
        // Reversed corner order gives the opposite winding, so the quad is visible from both
        // sides.
        renderQuad(pose, consumer, vertices, base + 9, base + 6, base + 3, base, packedNormalX, packedNormalY, packedNormalZ, minU, maxU, minV, maxV, lightFront, lightBack);
    }

    private static void renderQuad(PoseStack.Pose pose, VertexConsumer consumer, float[] vertices, int topBack,
                                   int bottomBack, int bottomFront, int topFront,
                                   float packedNormalX, float packedNormalY, float packedNormalZ,
                                   float minU, float maxU, float minV, float maxV, int lightFront, int lightBack) {
        addVertex(pose, consumer, vertices, topBack, maxU, minV, lightBack, packedNormalX, packedNormalY, packedNormalZ);
        addVertex(pose, consumer, vertices, bottomBack, maxU, maxV, lightFront, packedNormalX, packedNormalY, packedNormalZ);
        addVertex(pose, consumer, vertices, bottomFront, minU, maxV, lightFront, packedNormalX, packedNormalY, packedNormalZ);
        addVertex(pose, consumer, vertices, topFront, minU, minV, lightBack, packedNormalX, packedNormalY, packedNormalZ);
    }

    private static void addVertex(PoseStack.Pose pose, VertexConsumer consumer, float[] vertices, int index,
                                  float u, float v, int light, float packedNormalX, float packedNormalY, float packedNormalZ) {
        Matrix4f poseMatrix = pose.pose();
        // setNormal with the pose transforms the normal by the pose's normal matrix, mirroring the
        // manual transform in writeTransformed.
        consumer.addVertex(poseMatrix, vertices[index], vertices[index + 1], vertices[index + 2])
            .setColor(1.0F, 1.0F, 1.0F, 1.0F)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, packedNormalX, packedNormalY, packedNormalZ);
    }
}
