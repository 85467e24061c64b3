/*
 * Renders one chain conveyor connection as one or two crossed, double-sided textured planes, using
 * the corner positions and normal held by a ChainConveyorRenderConnection. render picks texture
 * coordinates for the near or far look, then tries the Sodium direct writer. Only when that is
 * disabled or returns false does it emit the same vertices one at a time through the
 * VertexConsumer. Both paths use the same corner order, lighting split and second-plane U shift,
 * so their output matches.
 */
package org.quatelor.stellarcreateoptimization.client.chainconveyor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

public final class ChainConveyorSpanRenderer {
    private ChainConveyorSpanRenderer() {
    }

    public static void render(PoseStack.Pose pose, VertexConsumer consumer, float vOffset, ChainConveyorRenderConnection connection,
                              int light1, int light2, boolean far) {
        float length = connection.chainLength();
        // The far model uses a fixed 1/16-tall V strip at U 3/16..1/4. The near one starts at vOffset
        // and stretches by the chain length, e.g. vOffset 0.25 and length 2.5 give V 0.25..2.75.
        float minV = far ? 0.0f : vOffset;
        float maxV = far ? 1.0f / 16.0f : minV + length;
        float minU = far ? 3.0f / 16.0f : 0.0f;
        float maxU = far ? 1.0f / 4.0f : 3.0f / 16.0f;
        // For far spans the optimization settings decide whether to draw only the first plane.
        // Near spans pass far = false through the same check.
        boolean singlePlane = ChainConveyorRenderOptimization.useFarSinglePlane(far);
        // Per the indexing below, the array holds four xyz corners per plane: floats 0–11 for the
        // first plane and 12–23 for the second.
        float[] vertices = connection.vertices(far);
        float normalX = connection.normalX();
        float normalY = connection.normalY();
        float normalZ = connection.normalZ();

        // Short-circuit order matters: the direct writer is only tried when enabled, and its false
        // return (no Sodium writer behind the consumer) drops through to the per-vertex path.
        if (ChainConveyorRenderOptimization.useDirectVertexWriter()
            && ChainConveyorSodiumVertexWriter.writeTransformed(pose, consumer, vertices, normalX, normalY, normalZ,
                minU, maxU, minV, maxV, light1, light2, far, singlePlane)) {
            return;
        }

        renderDoubleSidedQuad(pose, consumer, vertices, 0, normalX, normalY, normalZ, minU, maxU, minV, maxV, light1, light2);
        if (!singlePlane) {
            // For near spans this moves the second plane from U 0..3/16 to 3/16..6/16. Far spans
            // keep 3/16..1/4 on both planes.
            float secondMinU = minU + (far ? 0.0f : 3.0f / 16.0f);
            float secondMaxU = maxU + (far ? 0.0f : 3.0f / 16.0f);
            renderDoubleSidedQuad(pose, consumer, vertices, 12, normalX, normalY, normalZ, secondMinU, secondMaxU, minV, maxV, light1, light2);
        }
    }

    private static void renderDoubleSidedQuad(PoseStack.Pose pose, VertexConsumer consumer, float[] vertices, int base,
                                              float normalX, float normalY, float normalZ,
                                              float minU, float maxU, float minV, float maxV, int light1, int light2) {
        renderQuad(pose, consumer, vertices, base, base + 3, base + 6, base + 9, normalX, normalY, normalZ, minU, maxU, minV, maxV, light1, light2);
        // Repeating the corners in reverse order flips the winding, so the plane is visible from
        // behind as well.
        renderQuad(pose, consumer, vertices, base + 9, base + 6, base + 3, base, normalX, normalY, normalZ, minU, maxU, minV, maxV, light1, light2);
    }

    /**
     * Top corners take light2 and V = minV, and bottom corners take light1 and V = maxV. U runs
     * from maxU on the first pair to minU on the second.
     */
    private static void renderQuad(PoseStack.Pose pose, VertexConsumer consumer, float[] vertices, int topStart,
                                   int bottomStart, int bottomEnd, int topEnd,
                                   float normalX, float normalY, float normalZ,
                                   float minU, float maxU, float minV, float maxV, int light1, int light2) {
        addVertex(pose, consumer, vertices, topStart, maxU, minV, light2, normalX, normalY, normalZ);
        addVertex(pose, consumer, vertices, bottomStart, maxU, maxV, light1, normalX, normalY, normalZ);
        addVertex(pose, consumer, vertices, bottomEnd, minU, maxV, light1, normalX, normalY, normalZ);
        addVertex(pose, consumer, vertices, topEnd, minU, minV, light2, normalX, normalY, normalZ);
    }

    private static void addVertex(PoseStack.Pose pose, VertexConsumer consumer, float[] vertices, int index,
                                  float u, float v, int light, float normalX, float normalY, float normalZ) {
        Matrix4f poseMatrix = pose.pose();
        // addVertex with the matrix transforms the position, and setNormal with the pose
        // transforms the normal, so the caller passes both in the connection's local space.
        consumer.addVertex(poseMatrix, vertices[index], vertices[index + 1], vertices[index + 2])
            .setColor(1.0F, 1.0F, 1.0F, 1.0F)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, normalX, normalY, normalZ);
    }
}
