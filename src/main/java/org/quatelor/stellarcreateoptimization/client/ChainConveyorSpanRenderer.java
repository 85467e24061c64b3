/*
 * Draws one chain conveyor span as one or two double-sided textured planes, using corner positions
 * the connection has already computed. It picks UV ranges from the distance tier and the animation
 * offset. It tries the Sodium direct writer first, and otherwise emits the same vertex order, UVs
 * and light through the standard VertexConsumer builder.
 */
package org.quatelor.stellarcreateoptimization.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

public final class ChainConveyorSpanRenderer {
    private ChainConveyorSpanRenderer() {
    }

    public static void render(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float animation,
            ChainConveyorRenderConnection connection,
            int light1,
            int light2,
            boolean far) {
        float length = connection.chainLength();
        // Near spans scroll: V starts at the animation offset and runs for the chain length. With
        // animation 0.3 and length 5, V goes from 0.3 to 5.3. Far spans use a fixed region from 0
        // to 0.0625 in V and 0.1875 to 0.25 in U, with no scrolling.
        float minV = far ? 0.0F : animation;
        float maxV = far ? 0.0625F : length + minV;
        float minU = far ? 0.1875F : 0.0F;
        float maxU = far ? 0.25F : 0.1875F;
        boolean farSinglePlane = ChainConveyorRenderOptimization.useFarSinglePlane(far);
        float[] vertices = connection.vertices(far);
        float normalX = connection.normalX();
        float normalY = connection.normalY();
        float normalZ = connection.normalZ();
        // The writer is tried only when enabled. A false return falls through to the path below,
        // so the span is never drawn twice or skipped.
        if (ChainConveyorRenderOptimization.useDirectVertexWriter()
                && ChainConveyorSodiumVertexWriter.writeTransformed(pose, consumer, vertices,
                normalX, normalY, normalZ, minU, maxU, minV, maxV, light1, light2, far, farSinglePlane)) {
            return;
        }

        renderDoubleSidedQuad(pose, consumer, vertices, 0, normalX, normalY, normalZ,
                minU, maxU, minV, maxV, light1, light2);
        if (!farSinglePlane) {
            // The second plane's corners start at array index 12; near spans shift its U range by
            // 0.1875.
            renderDoubleSidedQuad(pose, consumer, vertices, 12, normalX, normalY, normalZ,
                    minU + (far ? 0.0F : 0.1875F), maxU + (far ? 0.0F : 0.1875F), minV, maxV, light1, light2);
        }
    }

    private static void renderDoubleSidedQuad(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float[] vertices,
            int offset,
            float normalX,
            float normalY,
            float normalZ,
            float minU,
            float maxU,
            float minV,
            float maxV,
            int light1,
            int light2) {
        renderQuad(pose, consumer, vertices, offset, offset + 3, offset + 6, offset + 9, normalX, normalY, normalZ,
                minU, maxU, minV, maxV, light1, light2);
        // The reversed corner order gives the back face its opposite winding.
        renderQuad(pose, consumer, vertices, offset + 9, offset + 6, offset + 3, offset, normalX, normalY, normalZ,
                minU, maxU, minV, maxV, light1, light2);
    }

    private static void renderQuad(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float[] vertices,
            int topStart,
            int bottomStart,
            int bottomEnd,
            int topEnd,
            float normalX,
            float normalY,
            float normalZ,
            float minU,
            float maxU,
            float minV,
            float maxV,
            int light1,
            int light2) {
        // Top vertices use light2 and the start of the V range; bottom vertices use light1 and the
        // end of the V range.
        addVertex(pose, consumer, vertices, topStart, maxU, minV, light2, normalX, normalY, normalZ);
        addVertex(pose, consumer, vertices, bottomStart, maxU, maxV, light1, normalX, normalY, normalZ);
        addVertex(pose, consumer, vertices, bottomEnd, minU, maxV, light1, normalX, normalY, normalZ);
        addVertex(pose, consumer, vertices, topEnd, minU, minV, light2, normalX, normalY, normalZ);
    }

    private static void addVertex(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float[] vertices,
            int offset,
            float u,
            float v,
            int light,
            float normalX,
            float normalY,
            float normalZ) {
        // The pose matrix transforms the position; setNormal with the pose applies the pose's
        // normal matrix to the normal.
        Matrix4f matrix = pose.pose();
        consumer
                .addVertex(matrix, vertices[offset], vertices[offset + 1], vertices[offset + 2])
                .setColor(1.0F, 1.0F, 1.0F, 1.0F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
    }
}
