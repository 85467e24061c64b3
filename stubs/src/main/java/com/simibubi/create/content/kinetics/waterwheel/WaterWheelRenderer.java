// Stand-in for Create's WaterWheelRenderer (com.simibubi.create.content.kinetics.waterwheel): the members the mixin and the LOD proxy use; builds no models.
package com.simibubi.create.content.kinetics.waterwheel;

import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class WaterWheelRenderer<T extends WaterWheelBlockEntity> extends KineticBlockEntityRenderer<T> {
    protected final boolean large;

    public WaterWheelRenderer(boolean large) {
        this.large = large;
    }

    @Override
    protected SuperByteBuffer getRotatedModel(T be, BlockState state) {
        return null;
    }

    public static BakedModel generateModel(BakedModel template, BlockState planksBlockState) {
        return template;
    }

    public enum Variant {
        SMALL,
        LARGE,
        LARGE_EXTENSION;

        // The large wheel's extension blocks are told apart by the state in the game; without
        // states here a large wheel counts as the main block.
        public static Variant of(boolean large, BlockState blockState) {
            return large ? LARGE : SMALL;
        }
    }
}
