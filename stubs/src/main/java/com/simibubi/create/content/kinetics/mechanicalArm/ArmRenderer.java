// Stand-in for Create's ArmRenderer (com.simibubi.create.content.kinetics.mechanicalArm): the members the arm code names; poses nothing.
package com.simibubi.create.content.kinetics.mechanicalArm;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Each transform* call leaves the stack untouched and renderSafe adds nothing to the base render,
 * where Create poses and draws the arm.
 */
public class ArmRenderer extends KineticBlockEntityRenderer<ArmBlockEntity> {
    @Override
    protected void renderSafe(ArmBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light,
                              int overlay) {
        super.renderSafe(be, partialTicks, ms, buffer, light, overlay);
    }

    public static void transformBase(TransformStack<?> transform, float angle) {
    }

    public static void transformLowerArm(TransformStack<?> transform, float angle) {
    }

    public static void transformUpperArm(TransformStack<?> transform, float angle) {
    }

    public static void transformHead(TransformStack<?> transform, float angle) {
    }

    public static void transformClawHalf(TransformStack<?> transform, boolean hasItem, boolean isBlockItem, int flip) {
    }
}
