// Stand-in for Flywheel's SimpleBlockEntityVisualizer (dev.engine_room.flywheel.lib.visualization): called members only; registers nothing.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class SimpleBlockEntityVisualizer<T extends BlockEntity> {
    private SimpleBlockEntityVisualizer() {
    }

    public static <T extends BlockEntity> Builder<T> builder(BlockEntityType<T> type) {
        return new Builder<>();
    }

    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        BlockEntityVisual<? super T> create(VisualizationContext ctx, T blockEntity, float partialTick);
    }

    public static class Builder<T extends BlockEntity> {
        /**
         * Drops the factory; Flywheel's apply() instead registers a visualizer built from it for
         * the given type.
         */
        public Builder<T> factory(Factory<T> visualFactory) {
            return this;
        }

        public Builder<T> neverSkipVanillaRender() {
            return this;
        }

        public SimpleBlockEntityVisualizer<T> apply() {
            return new SimpleBlockEntityVisualizer<>();
        }
    }
}
