// Stand-in for Create's FlapStuffs (com.simibubi.create.content.logistics): the funnel flap helpers; draws nothing.
package com.simibubi.create.content.logistics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class FlapStuffs {
    public static final Vec3 FUNNEL_PIVOT = new Vec3(0, 10 / 16d, 9.5 / 16d);

    // The stand-in flaps hang at rest.
    public static float flapAngle(float flapness, int segment) {
        return 0.0F;
    }

    public static void renderFlaps(PoseStack ms, VertexConsumer vb, SuperByteBuffer flapBuffer, Vec3 pivot,
            Direction funnelFacing, float flapness, float zOffset, int light) {
    }
}
