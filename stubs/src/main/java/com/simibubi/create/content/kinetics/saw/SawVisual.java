// Stand-in for Create's SawVisual (com.simibubi.create.content.kinetics.saw): the members the mixin names; does nothing.
package com.simibubi.create.content.kinetics.saw;

import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import java.util.function.Consumer;

/**
 * Its update, light, delete and crumbling hooks do nothing, so it makes no instances, unlike
 * Create.
 */
public class SawVisual extends KineticBlockEntityVisual<SawBlockEntity> {
    public SawVisual(VisualizationContext context, SawBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
    }

    @Override
    public void update(float partialTick) {
    }

    @Override
    public void updateLight(float partialTick) {
    }

    @Override
    protected void _delete() {
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
    }
}
