// Stand-in for Flywheel's VisualizationManager (dev.engine_room.flywheel.api.visualization): called members only; no visualization.
package dev.engine_room.flywheel.api.visualization;

import javax.annotation.Nullable;

import net.minecraft.world.level.LevelAccessor;

/**
 * Statics give false and null, unlike Flywheel's for visualizable levels.
 */
public interface VisualizationManager {
    static boolean supportsVisualization(@Nullable LevelAccessor level) {
        return false;
    }

    @Nullable
    static VisualizationManager get(@Nullable LevelAccessor level) {
        return null;
    }

    VisualManager<net.minecraft.world.level.block.entity.BlockEntity> blockEntities();
}
