/*
 * Keeps, per server level, a map from belt positions to the fluid guns that target them, so a belt
 * lookup checks only those guns. Guns enter the index through refresh, on chunk load or from
 * rebuild; lookup returns PASS_THROUGH while a level's index is missing, incomplete or disabled,
 * or the config is off. Config changes go through a generation counter: prepareConfigChange marks
 * every index incomplete, then onConfigChanged schedules a rebuild or clear on the server thread
 * that is dropped if a newer generation exists. A compatibility failure disables that level's
 * index for the rest of its life.
 */
package org.quatelor.stellarcreateoptimization.compat.fluidlogistics;

import com.simibubi.create.content.kinetics.belt.behaviour.BeltProcessingBehaviour;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.StellarMixinPlugin;
import org.quatelor.stellarcreateoptimization.config.StellarServerConfig;
import org.quatelor.stellarcreateoptimization.mixin.accessor.ChunkMapFluidGunAccessor;

@EventBusSubscriber(modid = "stellarcreateoptimization")
public final class MechanicalFluidGunBeltIndex {
    /**
     * Per-axis reach in blocks; insideSearchCube accepts a gun only if every axis differs by at
     * most this.
     */
    private static final int RANGE = 5;
    private static final String FLUID_GUN_BLOCK_ENTITY_ID = "fluidlogistics:mechanical_fluid_gun";
    /**
     * Weak keys let an unloaded level be collected even without the unload event; iteration must
     * hold the map's lock.
     */
    private static final Map<Level, LevelIndex> LEVELS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final AtomicLong CONFIG_GENERATION = new AtomicLong();

    private MechanicalFluidGunBeltIndex() {
    }

    public static void refresh(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        if (level == null || level.isClientSide || !(blockEntity instanceof MechanicalFluidGunAccess access)) {
            return;
        }

        // With the feature off, the gun's stale entry is dropped rather than updated.
        if (!StellarServerConfig.fluidGunBeltIndexEnabled()) {
            remove(blockEntity);
            return;
        }

        LevelIndex index = getOrCreate(level);
        if (index.disabled) {
            return;
        }

        try {
            // update replaces the gun's previous targets, so repeated refreshes never accumulate
            // stale targets.
            index.positions.update(blockEntity.getBlockPos().asLong(), access.stellar$getAbsoluteTargetPositions());
        } catch (FluidGunReflection.CompatibilityFailure | LinkageError e) {
            disable(index, e);
        }
    }

    public static void remove(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }

        LevelIndex index = get(level);

        if (index != null) {
            index.positions.remove(blockEntity.getBlockPos().asLong());
        }
    }

    public static Lookup lookup(Level level, BlockPos beltPos) {
        if (level.isClientSide || !StellarServerConfig.fluidGunBeltIndexEnabled()) {
            return Lookup.PASS_THROUGH;
        }

        LevelIndex index = get(level);

        // Incomplete means some loaded guns may be missing, so an empty answer cannot be trusted
        // and the caller is left to its own search.
        if (index == null || !index.complete || index.disabled) {
            return Lookup.PASS_THROUGH;
        }

        LongSet candidates = index.positions.candidates(beltPos.asLong());
        if (candidates.isEmpty()) {
            // A complete index with no guns for this belt answers definitively that no gun serves
            // it.
            return Lookup.handled(null);
        }

        LongArrayList removable = null;
        BeltProcessingBehaviour selected = null;
        BlockPos selectedPos = null;
        double selectedDistance = Double.MAX_VALUE;

        try {
            for (long iteratedPos : candidates) {
                BlockPos pos = BlockPos.of(iteratedPos);
                // Out-of-range guns are skipped but kept, since they may still be valid for other
                // belts.
                if (!insideSearchCube(pos, beltPos)) {
                    continue;
                }

                // Unloaded or replaced guns are only collected here, because candidates is the
                // live set inside the index and removing while iterating it would disturb the
                // loop.
                if (!level.isLoaded(pos)) {
                    if (removable == null) {
                        removable = new LongArrayList();
                    }
                    removable.add(iteratedPos);
                    continue;
                }

                BlockEntity candidate = level.getBlockEntity(pos);
                if (!(candidate instanceof MechanicalFluidGunAccess access)) {
                    if (removable == null) {
                        removable = new LongArrayList();
                    }
                    removable.add(iteratedPos);
                    continue;
                }

                if (!access.stellar$isBeltCandidate(beltPos)) {
                    continue;
                }

                double distance = pos.distSqr(beltPos);
                // Nearest gun wins; on equal squared distance the tie-break picks the lower z,
                // then y, then x, e.g. for a belt at (0,0,0), guns at (1,0,0) and (0,0,-1) both
                // give 1 and (0,0,-1) wins on z.
                if (distance < selectedDistance || distance == selectedDistance
                        && comesBeforeInLegacyScan(pos, selectedPos)) {
                    selectedDistance = distance;
                    selectedPos = pos;
                    selected = access.stellar$getBeltProcessingBehaviour();
                }
            }
        } catch (FluidGunReflection.CompatibilityFailure | LinkageError e) {
            disable(index, e);
            return Lookup.PASS_THROUGH;
        }

        // Removal happens only after the loop, once candidates is no longer being iterated.
        if (removable != null) {
            for (long stalePosition : removable) {
                index.positions.remove(stalePosition);
            }
        }

        return Lookup.handled(selected);
    }

    /**
     * A null selection means nothing has been chosen yet, so the first candidate always wins.
     */
    private static boolean comesBeforeInLegacyScan(BlockPos candidate, @Nullable BlockPos selected) {
        if (selected == null) {
            return true;
        }

        int zdiff = Integer.compare(candidate.getZ(), selected.getZ());

        if (zdiff != 0) {
            return zdiff < 0;
        }

        int ydiff = Integer.compare(candidate.getY(), selected.getY());

        if (ydiff != 0) {
            return ydiff < 0;
        }

        return candidate.getX() < selected.getX();
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Without the scan mixin or with the feature off, no index is built and lookups pass
        // through.
        if (!StellarMixinPlugin.usesLegacyFluidGunScan() || !StellarServerConfig.fluidGunBeltIndexEnabled()) {
            return;
        }

        LevelIndex index = getOrCreate(level);
        // A freshly loaded level has no chunks yet, so an empty index is already complete; chunk
        // loads fill it in.
        index.positions.clear();
        index.complete = !index.disabled;
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }

        if (!StellarMixinPlugin.usesLegacyFluidGunScan() || !StellarServerConfig.fluidGunBeltIndexEnabled()) {
            return;
        }

        long generation = CONFIG_GENERATION.get();
        LevelIndex index = getOrCreate(level);
        if (index.disabled) {
            return;
        }

        boolean wasComplete = index.complete;
        // Lookups pass through while this chunk's guns are half indexed.
        index.complete = false;
        try {
            indexChunk(chunk);
            // The prior completeness is restored only if no config change or disable happened
            // meanwhile; an index that was incomplete stays so.
            if (generation == CONFIG_GENERATION.get() && StellarServerConfig.fluidGunBeltIndexEnabled() && !index.disabled) {
                index.complete = wasComplete;
            }
        } catch (RuntimeException | LinkageError e) {
            disable(index, e);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        LEVELS.remove(event.getLevel());
    }

    /**
     * Starts a new config generation and marks every level index incomplete.
     */
    public static long prepareConfigChange() {
        // Marking incomplete immediately makes lookups pass through until the scheduled rebuild or
        // clear for this generation has run.
        long generation = CONFIG_GENERATION.incrementAndGet();
        markIncomplete();
        return generation;
    }

    /**
     * Schedules the rebuild or clearing of the indexes on the server thread.
     */
    public static void onConfigChanged(boolean enabled, long generation) {
        if (!StellarMixinPlugin.usesLegacyFluidGunScan()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        // Rebuilds must run on the server thread, where chunk and block entity access happens.
        server.execute(() -> applyConfigChange(server, enabled, generation));
    }

    /**
     * Invalidates every level index and clears their positions on the server thread.
     */
    public static void onConfigUnloaded() {
        // Bumping the generation invalidates any rebuild still queued from an earlier change.
        long generation = CONFIG_GENERATION.incrementAndGet();
        markIncomplete();

        if (!StellarMixinPlugin.usesLegacyFluidGunScan()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        if (server != null) {
            server.execute(() -> {
                // A later config event supersedes this clear, so it is skipped.
                if (generation == CONFIG_GENERATION.get()) {
                    clearPositions();
                }
            });
        }
    }

    private static void applyConfigChange(MinecraftServer server, boolean enabled, long generation) {
        // Drops the task when a newer change has happened or the config has flipped since it was
        // queued.
        if (generation != CONFIG_GENERATION.get() || StellarServerConfig.fluidGunBeltIndexEnabled() != enabled) {
            return;
        }

        if (!enabled) {
            clearPositions();
            return;
        }

        for (ServerLevel level : server.getAllLevels()) {
            rebuild(level, generation);
        }
    }

    private static void rebuild(ServerLevel level, long generation) {
        LevelIndex index = getOrCreate(level);
        // Cleared first so guns removed while the feature was off do not survive; a disabled index
        // stays empty.
        index.complete = false;
        index.positions.clear();
        if (index.disabled) {
            return;
        }

        try {
            ChunkMapFluidGunAccessor chunkMap = (ChunkMapFluidGunAccessor) level.getChunkSource().chunkMap;
            for (ChunkHolder holder : chunkMap.stellar$getLoadedChunkHolders()) {
                // Checked on each chunk so a newer config change aborts this pass, leaving the
                // index incomplete.
                if (generation != CONFIG_GENERATION.get() || !StellarServerConfig.fluidGunBeltIndexEnabled()) {
                    return;
                }

                // getNow does not block; chunks not yet fully loaded give an empty result and are
                // skipped.
                LevelChunk chunk = holder.getFullChunkFuture().getNow(ChunkHolder.UNLOADED_LEVEL_CHUNK).orElse(null);
                if (chunk != null) {
                    indexChunk(chunk);
                }
            }

            // Completeness is only granted if the whole pass ran under the same generation and
            // nothing disabled the index.
            if (generation == CONFIG_GENERATION.get() && StellarServerConfig.fluidGunBeltIndexEnabled() && !index.disabled) {
                index.complete = true;
            }
        } catch (RuntimeException | LinkageError e) {
            disable(index, e);
        }
    }

    private static void indexChunk(LevelChunk chunk) {
        for (BlockPos pos : chunk.getBlockEntitiesPos()) {
            BlockEntity blockEntity = chunk.getBlockEntities().get(pos);

            if (blockEntity == null) {
                // Block entities still held as pending NBT are not in the map; only those whose id
                // is the gun's are created here, so other pending entities stay untouched.
                CompoundTag pending = chunk.getBlockEntityNbt(pos);

                if (pending == null || !FLUID_GUN_BLOCK_ENTITY_ID.equals(pending.getString("id"))) {
                    continue;
                }

                // The chunk's getBlockEntity builds the entity from the pending data so it can be
                // refreshed like a live one.
                blockEntity = chunk.getBlockEntity(pos);
            }

            if (blockEntity instanceof MechanicalFluidGunAccess) {
                refresh(blockEntity);
            }
        }
    }

    private static void markIncomplete() {
        // Iterating a synchronized map requires holding its lock.
        synchronized (LEVELS) {
            for (LevelIndex index : LEVELS.values()) {
                index.complete = false;
            }
        }
    }

    private static void clearPositions() {
        synchronized (LEVELS) {
            for (LevelIndex index : LEVELS.values()) {
                index.positions.clear();
                index.complete = false;
            }
        }
    }

    private static boolean insideSearchCube(BlockPos gunPos, BlockPos beltPos) {
        return Math.abs(gunPos.getX() - beltPos.getX()) <= RANGE
                && Math.abs(gunPos.getY() - beltPos.getY()) <= RANGE
                && Math.abs(gunPos.getZ() - beltPos.getZ()) <= RANGE;
    }

    /**
     * Disabling clears positions and completeness, so every later lookup on this level passes
     * through; the flag is never reset on this LevelIndex.
     */
    private static void disable(LevelIndex index, Throwable error) {
        index.disabled = true;
        index.complete = false;
        index.positions.clear();

        // Logs once per level index however many failures follow.
        if (index.loggedFailure) {
            return;
        }

        index.loggedFailure = true;
        StellarCreateOptimization.LOGGER.error("[StellarCreateOptimization] FluidLogistics belt index disabled; using its original scan", error);
    }

    @Nullable
    private static LevelIndex get(Level level) {
        synchronized (LEVELS) {
            return LEVELS.get(level);
        }
    }

    private static LevelIndex getOrCreate(Level level) {
        synchronized (LEVELS) {
            return LEVELS.computeIfAbsent(level, ignored -> new LevelIndex());
        }
    }

    /**
     * handled false tells the caller the index gave no answer; handled true with a null behaviour
     * means no gun serves the belt.
     */
    public record Lookup(boolean handled, @Nullable BeltProcessingBehaviour behaviour) {
        private static final Lookup PASS_THROUGH = new Lookup(false, null);

        private static Lookup handled(@Nullable BeltProcessingBehaviour behaviour) {
            return new Lookup(true, behaviour);
        }

        @Nullable
        public BeltProcessingBehaviour behaviour() {
            return behaviour;
        }
    }

    private static final class LevelIndex {
        private final MechanicalFluidGunPositionIndex positions = new MechanicalFluidGunPositionIndex();
        /**
         * Volatile because markIncomplete and clearPositions may run off the server thread while
         * lookups read it.
         */
        private volatile boolean complete;
        private boolean disabled;
        private boolean loggedFailure;
    }
}
