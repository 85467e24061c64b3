// Stand-in for Create's MixerVisual (com.simibubi.create.content.kinetics.mixer): the members the mixin names; does nothing.
package com.simibubi.create.content.kinetics.mixer;

import com.simibubi.create.content.kinetics.base.SingleAxisRotatingVisual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

/**
 * transformPole and transformHead move nothing, where Create lowers the pole and spins the head.
 */
public class MixerVisual extends SingleAxisRotatingVisual<MechanicalMixerBlockEntity> {
    private final MechanicalMixerBlockEntity mixer;

    public MixerVisual(VisualizationContext context, MechanicalMixerBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick, null);
        this.mixer = blockEntity;
    }

    private void transformPole(float offset) {
    }

    private void transformHead(float offset, float partialTick) {
        mixer.getRenderedHeadRotationSpeed(partialTick);
    }
}
