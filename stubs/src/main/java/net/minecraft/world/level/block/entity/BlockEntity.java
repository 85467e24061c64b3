// Stand-in for Minecraft's BlockEntity (net.minecraft.world.level.block.entity): called members only; position, state and level held for real.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * This class is concrete here so it can be built directly, while the game's BlockEntity is
 * abstract.
 */
public class BlockEntity {
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private final BlockEntityType<?> type;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    // NeoForge's IBlockEntityExtension default: the block's own cube.
    public AABB getRenderBoundingBox() {
        return new AABB(worldPosition);
    }
}
