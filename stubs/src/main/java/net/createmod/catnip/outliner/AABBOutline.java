// Stand-in for Catnip's AABBOutline (net.createmod.catnip.outliner): an outlined box; the edge drawing writes nothing.
package net.createmod.catnip.outliner;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;
import org.joml.Vector4f;

public class AABBOutline {
    protected final Vector3f minPosTemp1 = new Vector3f();
    protected final Vector3f maxPosTemp1 = new Vector3f();
    protected AABB bb;

    public AABBOutline(AABB bb) {
        this.bb = bb;
    }

    /**
     * Catnip's version draws the box's twelve edges into consumer as line-width quads.
     */
    protected void renderBoxEdges(PoseStack poseStack, VertexConsumer consumer, Vector3f minPos, Vector3f maxPos,
                                  float lineWidth, Vector4f color, int lightmap, boolean disableNormals) {
    }
}
