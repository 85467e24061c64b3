/*
 * Tracks, per level, the block positions and chunks that each encased fan's air current depends
 * on, so that a fan rebuilds its current only when something relevant changes. shouldRebuild and
 * afterRebuild bracket a rebuild: the first compares a cheap source signature with the stored one,
 * and the second stores a full signature of the built current and re-indexes the watched
 * positions. Block, chunk, tag and tick events arrive through blockChanged,
 * chunkLoaded/chunkUnloaded, invalidateAll and tickPeriodicFallback, which flag matching entries
 * dirty and notify the fan when it implements FanOptimizationAccess. The global map is guarded by
 * LEVELS_LOCK, and each LevelState's contents are guarded by that state's own monitor; the two
 * locks are never held at the same time.
 */
package org.quatelor.stellarcreateoptimization.kinetics.fan;

import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.kinetics.fan.AirCurrent;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;
import com.simibubi.create.content.kinetics.fan.processing.AllFanProcessingTypes;
import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;
import com.simibubi.create.infrastructure.config.AllConfigs;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class FanAirCurrentTracker {

    /**
     * Guards only lookups, inserts and removals in LEVELS. Work on a level's entries and indexes
     * happens after this lock is released.
     */
    private static final Object LEVELS_LOCK = new Object();

    // LevelState objects are keyed only by Level identity. Every state access,
    // including iteration and mutation, happens while holding the state monitor.
    private static final Map<Level, LevelState> LEVELS = new IdentityHashMap<>();

    private FanAirCurrentTracker() {
    }

    /**
     * Returns true when the fan must rebuild its current, and virtual or level-less fans always
     * rebuild without being tracked. An entry becomes dirty when no signature is stored, when the
     * speed, sides or max distance changed, or when the fan's position differs from the indexed
     * start. The dirty flag stays set until afterRebuild clears it, so repeated calls keep
     * returning true.
     */
    public static boolean shouldRebuild(EncasedFanBlockEntity fan) {
        Level level = fan.getLevel();
        if (level == null || fan.isVirtual()) {
            return true;
        }

        LevelState levelState = levelState(level, true);
        synchronized (levelState) {
            // A new Entry starts dirty, so the first call for any fan returns true.
            Entry entry = levelState.entries.computeIfAbsent(fan, Entry::new);
            SourceSignature source = SourceSignature.capture(fan);
            if (entry.signature == null || !entry.signature.source.equals(source)
                    || entry.indexSignature == null || !entry.indexSignature.start.equals(fan.getBlockPos())) {
                entry.dirty = true;
            }
            return entry.dirty;
        }
    }

    /**
     * Records the rebuilt current, clears dirty and re-indexes the watched positions. Returns true
     * if the current differs from the stored one, or if the fan was or now is on periodic
     * fallback. Level-less fans return true and virtual fans return false.
     */
    public static boolean afterRebuild(EncasedFanBlockEntity fan) {
        Level level = fan.getLevel();
        if (level == null) {
            return true;
        }
        if (fan.isVirtual()) {
            return false;
        }

        LevelState levelState = levelState(level, true);
        synchronized (levelState) {
            Entry entry = levelState.entries.computeIfAbsent(fan, Entry::new);
            AirCurrentSignature signature = AirCurrentSignature.capture(fan);
            // The first rebuild always counts as changed because no earlier signature exists.
            boolean changed = entry.signature == null || !entry.signature.matches(signature);
            boolean wasPeriodic = entry.periodicFallback;
            entry.signature = signature;
            entry.dirty = false;
            // Fallback is set when a watched block is a copycat or a block entity outside the
            // minecraft and create namespaces, or when an external processing type lies in the
            // path.
            entry.periodicFallback = rebuildIndex(levelState, entry, level, signature.source)
                    || hasExternalProcessingAt(level, fan, signature.source);
            return changed || wasPeriodic || entry.periodicFallback;
        }
    }

    /**
     * Forces a rebuild on the fan's next shouldRebuild, registering the fan first if it is not yet
     * tracked.
     */
    public static void markDirty(EncasedFanBlockEntity fan) {
        Level level = fan.getLevel();
        if (level == null || fan.isVirtual()) {
            return;
        }
        LevelState levelState = levelState(level, true);
        synchronized (levelState) {
            Entry entry = levelState.entries.computeIfAbsent(fan, Entry::new);
            markDirty(entry);
        }
    }

    /**
     * Runs on the server only, and the interval is raised to at least Create's fan block check
     * rate. For example, an interval of 5 with a check rate of 30 runs only when gameTime is a
     * multiple of 30. Entries whose fan was removed or has moved to another level are pruned here.
     */
    public static void tickPeriodicFallback(Level level, long gameTime, int interval) {
        if (level.isClientSide || interval <= 0) {
            return;
        }

        interval = Math.max(interval, serverFanBlockCheckRate());
        if (Math.floorMod(gameTime, interval) != 0) {
            return;
        }

        // Passing create=false means a level with no tracked fans gets no state allocated.
        LevelState levelState = levelState(level, false);
        if (levelState == null) {
            return;
        }

        synchronized (levelState) {
            // The loop iterates over a copy because removeEntry mutates the entries map.
            for (Entry entry : new ArrayList<>(levelState.entries.values())) {
                if (entry.fan.isRemoved() || entry.fan.getLevel() != level) {
                    removeEntry(levelState, entry);
                    continue;
                }
                // Entries that are already dirty are skipped. External processing is re-scanned on
                // each run, even for fans not flagged at their last rebuild.
                if (!entry.dirty && (entry.periodicFallback
                        || (entry.signature != null
                        && hasExternalProcessingAt(level, entry.fan, entry.signature.source)))) {
                    markDirty(entry);
                }
            }
        }
    }

    /**
     * Never returns less than 1, and returns 1 when reading the config throws
     * IllegalStateException.
     */
    private static int serverFanBlockCheckRate() {
        try {
            return Math.max(1, AllConfigs.server().kinetics.fanBlockCheckRate.get());
        } catch (IllegalStateException ignored) {
            return 1;
        }
    }

    /**
     * Looks up only the entries that watch this exact position, so a change at an unwatched
     * position costs one map lookup.
     */
    public static void blockChanged(Level level, BlockPos pos) {
        LevelState levelState = levelState(level, false);
        if (levelState == null) {
            return;
        }

        synchronized (levelState) {
            Set<Entry> entries = levelState.entriesByPosition.get(pos.asLong());
            if (entries == null) {
                return;
            }

            // The loop iterates over a copy because removeEntry removes from this set.
            for (Entry entry : new ArrayList<>(entries)) {
                if (entry.fan.isRemoved() || entry.fan.getLevel() != level) {
                    removeEntry(levelState, entry);
                } else {
                    markDirty(entry);
                }
            }
        }
    }

    /**
     * Marks dirty every fan that watches a position in the loaded chunk.
     */
    public static void chunkLoaded(Level level, ChunkPos pos) {
        markChunkDirty(level, pos, false);
    }

    /**
     * Drops fans that sit in the unloading chunk, and marks dirty the other fans that watch it.
     */
    public static void chunkUnloaded(Level level, ChunkPos pos) {
        markChunkDirty(level, pos, true);
    }

    /**
     * A fan with no level is searched for in every level state, because entries are keyed by fan
     * identity.
     */
    public static void unregister(EncasedFanBlockEntity fan) {
        Level level = fan.getLevel();
        if (level != null) {
            LevelState levelState = levelState(level, false);
            if (levelState != null) {
                synchronized (levelState) {
                    Entry entry = levelState.entries.get(fan);
                    if (entry != null) {
                        removeEntry(levelState, entry);
                    }
                }
            }
            return;
        }

        // levelStates returns a snapshot, so LEVELS_LOCK is not held while each state is locked.
        for (LevelState levelState : levelStates()) {
            synchronized (levelState) {
                Entry entry = levelState.entries.get(fan);
                if (entry != null) {
                    removeEntry(levelState, entry);
                }
            }
        }
    }

    /**
     * Discards the level's state wholesale; the reverse indexes go with it, so entries are not
     * unindexed one by one.
     */
    public static void clear(Level level) {
        synchronized (LEVELS_LOCK) {
            LEVELS.remove(level);
        }
    }

    /**
     * LEVELS is copied under the global lock and each state is then locked separately, so the two
     * locks never nest.
     */
    public static void invalidateAll() {
        Map<Level, LevelState> levels;
        synchronized (LEVELS_LOCK) {
            levels = new IdentityHashMap<>(LEVELS);
        }

        for (Map.Entry<Level, LevelState> levelEntry : levels.entrySet()) {
            Level level = levelEntry.getKey();
            LevelState levelState = levelEntry.getValue();
            synchronized (levelState) {
                for (Entry entry : new ArrayList<>(levelState.entries.values())) {
                    if (entry.fan.isRemoved() || entry.fan.getLevel() != level) {
                        removeEntry(levelState, entry);
                    } else {
                        markDirty(entry);
                    }
                }
            }
        }
    }

    /**
     * onlyOtherChunk is true for unloads: fans located in the changed chunk are removed, and fans
     * that only watch it are marked dirty.
     */
    private static void markChunkDirty(Level level, ChunkPos pos, boolean onlyOtherChunk) {
        LevelState levelState = levelState(level, false);
        if (levelState == null) {
            return;
        }

        synchronized (levelState) {
            long changedChunk = pos.toLong();
            Set<Entry> entries = levelState.entriesByChunk.get(changedChunk);
            if (entries == null) {
                return;
            }

            for (Entry entry : new ArrayList<>(entries)) {
                // A fan whose own chunk is unloading is dropped from tracking.
                if (entry.fan.isRemoved() || entry.fan.getLevel() != level
                        || (onlyOtherChunk && chunkKey(entry.fan.getBlockPos()) == changedChunk)) {
                    removeEntry(levelState, entry);
                } else {
                    markDirty(entry);
                }
            }
        }
    }

    /**
     * Event paths pass create=false, so events on levels without fans allocate nothing.
     */
    private static LevelState levelState(Level level, boolean create) {
        synchronized (LEVELS_LOCK) {
            return create
                    ? LEVELS.computeIfAbsent(level, ignored -> new LevelState())
                    : LEVELS.get(level);
        }
    }

    private static java.util.List<LevelState> levelStates() {
        synchronized (LEVELS_LOCK) {
            return java.util.List.copyOf(LEVELS.values());
        }
    }

    /**
     * Sets the flag and also notifies the fan when it implements FanOptimizationAccess.
     */
    private static void markDirty(Entry entry) {
        entry.dirty = true;
        if (entry.fan instanceof FanOptimizationAccess access) {
            access.stellar$markAirCurrentDirty();
        }
    }

    /**
     * When start, side and limit are unchanged, the index is kept and only the fallback scan is
     * redone. Otherwise the old positions are dropped and the index is rebuilt: the fan itself,
     * each segment from 1 to limit along originSide, and the block below each segment for
     * horizontal currents. For example, a fan at (0,64,0) facing east with limit 3 watches
     * (0,64,0), (1..3,64,0) and (1..3,63,0), seven positions in all.
     */
    private static boolean rebuildIndex(LevelState levelState, Entry entry, Level level,
                                        SourceSignature source) {
        IndexSignature signature = IndexSignature.capture(entry.fan, source);
        if (signature.equals(entry.indexSignature)) {
            return scanPeriodicBlockCheck(level, signature);
        }

        removeFromIndex(levelState, entry);
        entry.indexSignature = signature;
        BlockPos origin = signature.start;
        watch(levelState, entry, origin);

        // With no airflow, only the fan's own position is watched and there is no fallback.
        if (signature.originSide == null) {
            return false;
        }

        boolean periodicFallback = false;
        for (int segment = 1; segment <= signature.limit; segment++) {
            BlockPos current = origin.relative(signature.originSide, segment);
            watch(levelState, entry, current);
            if (requiresPeriodicBlockCheck(level, current)) {
                periodicFallback = true;
            }

            if (!signature.originSide.getAxis().isVertical()) {
                BlockPos surface = current.below();
                watch(levelState, entry, surface);
                if (requiresPeriodicBlockCheck(level, surface)) {
                    periodicFallback = true;
                }
            }
        }
        return periodicFallback;
    }

    /**
     * Walks the same positions as rebuildIndex without touching the index, and stops at the first
     * position that needs periodic checks.
     */
    private static boolean scanPeriodicBlockCheck(Level level, IndexSignature signature) {
        if (signature.originSide == null) {
            return false;
        }
        for (int segment = 1; segment <= signature.limit; segment++) {
            BlockPos current = signature.start.relative(signature.originSide, segment);
            if (requiresPeriodicBlockCheck(level, current)) {
                return true;
            }
            if (!signature.originSide.getAxis().isVertical()
                    && requiresPeriodicBlockCheck(level, current.below())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unloaded positions never force fallback; chunk load events reach these fans through
     * entriesByChunk.
     */
    private static boolean requiresPeriodicBlockCheck(Level level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }

        // Copycat blocks always keep the fan on periodic re-evaluation.
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof CopycatBlock) {
            return true;
        }

        // Block entities outside the minecraft and create namespaces also keep the fan periodic.
        if (!state.hasBlockEntity()) {
            return false;
        }

        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (blockId == null) {
            // A block with no registry key does not force fallback.
            return false;
        }
        String namespace = blockId.getNamespace();
        return !("minecraft".equals(namespace) || "create".equals(namespace));
    }

    // Fans whose path contains a processing type that is not built into Create are
    // re-checked periodically.
    private static boolean hasExternalProcessingAt(Level level, EncasedFanBlockEntity fan,
                                                   SourceSignature source) {
        // The scan is skipped when no external types exist, when the speed is zero (both 0.0 and
        // -0.0 compare equal to 0), or when there is no origin side. The limit comes from the live
        // airCurrent distance; for example, 4.2 rounds up to 5 segments.
        if (Compatibility.EXTERNAL_PROCESSING_TYPES.isEmpty()
                || Float.intBitsToFloat(source.speedBits) == 0 || source.originSide == null) {
            return false;
        }

        float maxDistance = fan.airCurrent.maxDistance;
        int limit = Float.isFinite(maxDistance) && maxDistance > 0 ? Mth.ceil(maxDistance) : 0;
        BlockPos origin = fan.getBlockPos();
        for (int segment = 1; segment <= limit; segment++) {
            BlockPos current = origin.relative(source.originSide, segment);
            if (hasExternalProcessingAt(level, current)) {
                return true;
            }
            if (!source.originSide.getAxis().isVertical()
                    && hasExternalProcessingAt(level, current.below())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests every external processing type at a single loaded position.
     */
    private static boolean hasExternalProcessingAt(Level level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }

        for (FanProcessingType type : Compatibility.EXTERNAL_PROCESSING_TYPES) {
            if (type.isValidAt(level, pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The list is built the first time EXTERNAL_PROCESSING_TYPES is read, when this holder class
     * is initialised. It is an immutable snapshot, so types registered later are not seen.
     */
    private static final class Compatibility {
        private static final java.util.List<FanProcessingType> EXTERNAL_PROCESSING_TYPES =
                findExternalProcessingTypes();

        private static java.util.List<FanProcessingType> findExternalProcessingTypes() {
            java.util.List<FanProcessingType> result = new ArrayList<>();
            for (FanProcessingType type : CreateBuiltInRegistries.FAN_PROCESSING_TYPE) {
                if (!isBuiltIn(type)) {
                    result.add(type);
                }
            }
            return java.util.List.copyOf(result);
        }
    }

    /**
     * Compares by identity against Create's four built-in processing types.
     */
    private static boolean isBuiltIn(FanProcessingType type) {
        return type == AllFanProcessingTypes.BLASTING
                || type == AllFanProcessingTypes.HAUNTING
                || type == AllFanProcessingTypes.SMOKING
                || type == AllFanProcessingTypes.SPLASHING;
    }

    /**
     * The entry's own long sets reject duplicates, so each reverse map gets at most one link per
     * entry per key. The same sets let removeFromIndex find every link it made.
     */
    private static void watch(LevelState levelState, Entry entry, BlockPos pos) {
        long position = pos.asLong();
        if (entry.positions.add(position)) {
            levelState.entriesByPosition.computeIfAbsent(position, ignored -> new HashSet<>()).add(entry);
        }

        long chunk = chunkKey(pos);
        if (entry.chunks.add(chunk)) {
            levelState.entriesByChunk.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(entry);
        }
    }

    private static void removeEntry(LevelState levelState, Entry entry) {
        levelState.entries.remove(entry.fan);
        removeFromIndex(levelState, entry);
    }

    /**
     * Unlinks the entry from both reverse maps and deletes any set that becomes empty, so the maps
     * keep no dead keys.
     */
    private static void removeFromIndex(LevelState levelState, Entry entry) {
        LongIterator positions = entry.positions.iterator();
        while (positions.hasNext()) {
            long position = positions.nextLong();
            Set<Entry> entries = levelState.entriesByPosition.get(position);
            if (entries != null && entries.remove(entry) && entries.isEmpty()) {
                levelState.entriesByPosition.remove(position);
            }
        }
        entry.positions.clear();

        LongIterator chunks = entry.chunks.iterator();
        while (chunks.hasNext()) {
            long chunk = chunks.nextLong();
            Set<Entry> entries = levelState.entriesByChunk.get(chunk);
            if (entries != null && entries.remove(entry) && entries.isEmpty()) {
                levelState.entriesByChunk.remove(chunk);
            }
        }
        entry.chunks.clear();
    }

    /**
     * An arithmetic shift by 4 gives 16-block chunk coordinates and rounds negatives down; for
     * example, x=-1 maps to chunk -1.
     */
    private static long chunkKey(BlockPos pos) {
        return ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * entries is keyed by fan identity. The two long maps are reverse indexes from a packed block
     * position or chunk to the entries watching it.
     */
    private static final class LevelState {
        private final Map<EncasedFanBlockEntity, Entry> entries = new IdentityHashMap<>();
        private final Long2ObjectOpenHashMap<Set<Entry>> entriesByPosition = new Long2ObjectOpenHashMap<>();
        private final Long2ObjectOpenHashMap<Set<Entry>> entriesByChunk = new Long2ObjectOpenHashMap<>();
    }

    /**
     * positions and chunks mirror this entry's links in the reverse maps. dirty starts true so
     * that the first shouldRebuild triggers a rebuild.
     */
    private static final class Entry {
        private final EncasedFanBlockEntity fan;
        private final LongOpenHashSet positions = new LongOpenHashSet();
        private final LongOpenHashSet chunks = new LongOpenHashSet();
        private AirCurrentSignature signature;
        private IndexSignature indexSignature;
        private boolean dirty = true;
        private boolean periodicFallback;

        private Entry(EncasedFanBlockEntity fan) {
            this.fan = fan;
        }
    }

    /**
     * For example, a max distance of 4.5 with a nonzero speed gives limit 5. A zero speed, or a
     * non-finite or non-positive distance, gives a null side and limit 0.
     */
    private record IndexSignature(BlockPos start, Direction originSide, int limit) {
        private static IndexSignature capture(EncasedFanBlockEntity fan, SourceSignature source) {
            float speed = Float.intBitsToFloat(source.speedBits);
            float maxDistance = Float.intBitsToFloat(source.maximumDistanceBits);
            int limit = Float.isFinite(maxDistance) && maxDistance > 0
                    ? Mth.ceil(maxDistance)
                    : 0;
            Direction originSide = speed == 0 || limit <= 0 ? null : source.originSide;
            return new IndexSignature(
                    fan.getBlockPos().immutable(),
                    originSide,
                    originSide == null ? 0 : limit
            );
        }
    }

    /**
     * Floats are stored as their bits, so equals is exact: NaN matches NaN, and 0.0 differs from
     * -0.0.
     */
    private record SourceSignature(int speedBits, Direction originSide, Direction flowDirection,
                                   int maximumDistanceBits) {
        private static SourceSignature capture(EncasedFanBlockEntity fan) {
            return new SourceSignature(
                    Float.floatToIntBits(fan.getSpeed()),
                    fan.getAirflowOriginSide(),
                    fan.getAirFlowDirection(),
                    Float.floatToIntBits(fan.getMaxDistance())
            );
        }
    }

    /**
     * A snapshot of a rebuilt current, including the processing type sampled along its length;
     * matches compares two snapshots field by field.
     */
    private static final class AirCurrentSignature {
        private final SourceSignature source;
        private final Direction direction;
        private final boolean pushing;
        private final int maximumDistanceBits;
        private final BoundsSignature bounds;
        private final int segmentCount;
        private final FanProcessingType[] processingSamples;

        private AirCurrentSignature(SourceSignature source, Direction direction, boolean pushing,
                                    int maximumDistanceBits, BoundsSignature bounds,
                                    int segmentCount, FanProcessingType[] processingSamples) {
            this.source = source;
            this.direction = direction;
            this.pushing = pushing;
            this.maximumDistanceBits = maximumDistanceBits;
            this.bounds = bounds;
            this.segmentCount = segmentCount;
            this.processingSamples = processingSamples;
        }

        private static AirCurrentSignature capture(EncasedFanBlockEntity fan) {
            AirCurrent current = fan.airCurrent;
            float maxDistance = current.maxDistance;
            // Samples are taken every half block from 0 up to ceil(2·distance)/2, plus one final
            // slot at the exact distance. For example, 3.2 gives halfSamples 7 and an array of 9:
            // indices 0..7 sample 0.0..3.5, and index 8 samples 3.2.
            int halfSamples = Float.isFinite(maxDistance) && maxDistance > 0
                    ? Mth.ceil(maxDistance * 2)
                    : 0;
            FanProcessingType[] samples = new FanProcessingType[halfSamples + 2];
            for (int i = 0; i <= halfSamples; i++) {
                samples[i] = current.getTypeAt(i / 2.0F);
            }
            samples[samples.length - 1] = current.getTypeAt(maxDistance);
            return new AirCurrentSignature(
                    SourceSignature.capture(fan),
                    current.direction,
                    current.pushing,
                    Float.floatToIntBits(maxDistance),
                    BoundsSignature.capture(current.bounds),
                    current.segments.size(),
                    samples
            );
        }

        /**
         * Processing types are compared by identity, slot by slot.
         */
        private boolean matches(AirCurrentSignature other) {
            if (!source.equals(other.source) || direction != other.direction || pushing != other.pushing
                    || maximumDistanceBits != other.maximumDistanceBits || !bounds.equals(other.bounds)
                    || segmentCount != other.segmentCount
                    || processingSamples.length != other.processingSamples.length) {
                return false;
            }
            for (int i = 0; i < processingSamples.length; i++) {
                if (processingSamples[i] != other.processingSamples[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Their bits give exact equality for the bounds doubles.
     */
    private record BoundsSignature(long minX, long minY, long minZ,
                                   long maxX, long maxY, long maxZ) {
        private static BoundsSignature capture(AABB bounds) {
            return new BoundsSignature(
                    Double.doubleToLongBits(bounds.minX),
                    Double.doubleToLongBits(bounds.minY),
                    Double.doubleToLongBits(bounds.minZ),
                    Double.doubleToLongBits(bounds.maxX),
                    Double.doubleToLongBits(bounds.maxY),
                    Double.doubleToLongBits(bounds.maxZ)
            );
        }
    }
}
