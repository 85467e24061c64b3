// Stand-in for Create's PressVisual (com.simibubi.create.content.kinetics.press): the members the mixin names; does nothing.
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.content.kinetics.base.ShaftVisual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

public class PressVisual extends ShaftVisual<MechanicalPressBlockEntity> {
    public PressVisual(VisualizationContext context, MechanicalPressBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
    }

    private void transformModels(float partialTick) {
        getRenderedHeadOffset(partialTick);
    }

    /**
     * Always 0 here, where Create follows the press cycle.
     */
    private float getRenderedHeadOffset(float partialTick) {
        return 0.0F;
    }
}
