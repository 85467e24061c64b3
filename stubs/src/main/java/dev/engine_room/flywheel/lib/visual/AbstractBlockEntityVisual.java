// Stand-in for Flywheel's AbstractBlockEntityVisual (dev.engine_room.flywheel.lib.visual): called members only; positions computed for real.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.FrustumIntersection;

public abstract class AbstractBlockEntityVisual<T extends BlockEntity> implements BlockEntityVisual<T> {
    protected final VisualizationContext visualizationContext;
    protected final Level level;
    protected final T blockEntity;
    protected final BlockPos pos;
    // Relative to the render origin, which Flywheel moves to follow a far-travelling camera.
    protected final BlockPos visualPos;

    public AbstractBlockEntityVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        this.visualizationContext = ctx;
        this.level = blockEntity.getLevel();
        this.blockEntity = blockEntity;
        this.pos = blockEntity.getBlockPos();
        Vec3i origin = ctx.renderOrigin();
        this.visualPos = pos.offset(-origin.getX(), -origin.getY(), -origin.getZ());
    }

    public BlockPos getVisualPosition() {
        return visualPos;
    }

    public boolean isVisible(FrustumIntersection frustum) {
        return frustum == null || frustum.testAab(visualPos.getX(), visualPos.getY(), visualPos.getZ(),
                visualPos.getX() + 1, visualPos.getY() + 1, visualPos.getZ() + 1);
    }

    protected InstancerProvider instancerProvider() {
        return visualizationContext.instancerProvider();
    }

    /**
     * Flywheel's relight packs the level light at pos into each given instance; here the instances
     * keep whatever light they already had.
     */
    protected void relight(FlatLit... instances) {
    }

    @Override
    public void update(float partialTick) {
    }

    public void updateLight(float partialTick) {
    }

    @Override
    public final void delete() {
        _delete();
    }

    protected abstract void _delete();
}
