// Stand-in for Flywheel's BlockEntityVisual (dev.engine_room.flywheel.api.visual): called members only.
package dev.engine_room.flywheel.api.visual;

import java.util.function.Consumer;

import dev.engine_room.flywheel.api.instance.Instance;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityVisual<T extends BlockEntity> {
    void update(float partialTick);

    void collectCrumblingInstances(Consumer<Instance> consumer);

    void delete();
}
