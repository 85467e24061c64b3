// Stand-in for Create's BlazeBurnerRenderer (com.simibubi.create.content.processing.burner): the members the blaze mixin names; draws nothing.
package com.simibubi.create.content.processing.burner;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlazeBurnerRenderer extends SafeBlockEntityRenderer<BlazeBurnerBlockEntity> {
    @Override
    protected void renderSafe(BlazeBurnerBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource bufferSource,
                              int light, int overlay) {
    }

    public static void renderShared(PoseStack ms, @Nullable PoseStack modelTransform, MultiBufferSource bufferSource,
                                    Level level, BlockState blockState, BlazeBurnerBlock.HeatLevel heatLevel,
                                    float animation, float horizontalAngle, boolean canDrawFlame, boolean drawGoggles,
                                    PartialModel drawHat, int hashCode) {
    }

    /**
     * Null here; Create picks a blaze partial model by heat level and whether a block sits above.
     */
    public static PartialModel getBlazeModel(BlazeBurnerBlock.HeatLevel heatLevel, boolean blockAbove) {
        return null;
    }
}
