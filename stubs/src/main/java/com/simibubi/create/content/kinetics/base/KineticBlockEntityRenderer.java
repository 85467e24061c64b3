// Stand-in for Create's KineticBlockEntityRenderer (com.simibubi.create.content.kinetics.base): the members the mixins name and the caches call; renders nothing.
package com.simibubi.create.content.kinetics.base;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntityRenderer<T extends KineticBlockEntity> extends SafeBlockEntityRenderer<T> {
    @Override
    protected void renderSafe(T be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }

    protected RenderType getRenderType(T be, BlockState state) {
        return null;
    }

    protected SuperByteBuffer getRotatedModel(T be, BlockState state) {
        return null;
    }

    public static void renderRotatingBuffer(KineticBlockEntity be, SuperByteBuffer superBuffer, PoseStack ms,
            VertexConsumer buffer, int light) {
    }

    /**
     * Always 0 in this stub; the game's derives the angle from render time and the block's speed.
     */
    public static float getAngleForBe(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        return 0.0F;
    }

    /**
     * Returns the buffer untouched in this stub; the game's rotates it about the block's axis and
     * applies the light.
     */
    public static SuperByteBuffer standardKineticRotationTransform(SuperByteBuffer buffer, KineticBlockEntity be,
            int light) {
        return buffer;
    }

    // One canonical shaft state per axis, as the game's state table would give.
    private static final java.util.Map<Direction.Axis, BlockState> SHAFTS =
            new java.util.EnumMap<>(Direction.Axis.class);

    public static BlockState shaft(Direction.Axis axis) {
        return SHAFTS.computeIfAbsent(axis, a -> com.simibubi.create.AllBlocks.SHAFT.getDefaultState()
                .setValue(RotatedPillarKineticBlock.AXIS, a));
    }

    public static SuperByteBuffer kineticRotationTransform(SuperByteBuffer buffer, KineticBlockEntity be,
            Direction.Axis axis, float angle, int light) {
        return buffer;
    }
}
