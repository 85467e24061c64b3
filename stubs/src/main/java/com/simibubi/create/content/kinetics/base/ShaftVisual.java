// Stand-in for Create's ShaftVisual (com.simibubi.create.content.kinetics.base): a rotating shaft visual; does nothing.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

public class ShaftVisual<T extends KineticBlockEntity> extends SingleAxisRotatingVisual<T> {
    public ShaftVisual(VisualizationContext context, T blockEntity, float partialTick) {
        super(context, blockEntity, partialTick, null);
    }
}
