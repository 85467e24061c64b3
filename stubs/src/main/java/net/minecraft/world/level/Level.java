// Stand-in for Minecraft's Level (net.minecraft.world.level): called members only; holds the block states and block entities put in it.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level implements BlockAndTintGetter, LevelAccessor {
    private static final BlockState AIR = new Block().defaultBlockState();

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private long gameTime;
    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    // Public here (protected/private in the game) so a host or test can advance the clock one tick.
    public void tickTime() {
        gameTime++;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    // The stand-in world is loaded everywhere.
    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blockStates.getOrDefault(pos, AIR);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        blockStates.put(pos.immutable(), state);
        return true;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {
    }

    // Tells clients about a block change; nothing to send outside the game.
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    // Chunks handed out so far; getChunk makes one on first use, as the game loads it on demand.
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z),
                key -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
