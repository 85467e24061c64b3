// Stand-in for Create's SingleAxisRotatingVisual (com.simibubi.create.content.kinetics.base): the tick method the mixin wraps; does nothing.
package com.simibubi.create.content.kinetics.base;

public class SingleAxisRotatingVisual<T extends KineticBlockEntity> extends KineticBlockEntityVisual<T> {
    /**
     * Drops model and creates no instance, unlike Create, which instances it.
     */
    public SingleAxisRotatingVisual(dev.engine_room.flywheel.api.visualization.VisualizationContext context,
            T blockEntity, float partialTick, dev.engine_room.flywheel.api.model.Model model) {
        super(context, blockEntity, partialTick);
    }

    @Override
    protected void _delete() {
    }

    @Override
    public void collectCrumblingInstances(
            java.util.function.Consumer<dev.engine_room.flywheel.api.instance.Instance> consumer) {
    }

    public void tick() {
    }
}
