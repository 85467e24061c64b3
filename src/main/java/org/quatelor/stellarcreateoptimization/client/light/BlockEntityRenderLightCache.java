/*
 * Caches the packed light used for block-entity renders, keyed by block position, so a value can
 * be reused across frames instead of being recomputed. lookup returns a cached value, MISS when
 * the caller should compute the light and then call store, or BYPASS when the cache does not
 * apply. Every entry in a section shares one reference-counted SectionState. When sectionDirty
 * bumps that state's version, all of those entries are invalidated at once. beginFrame must run
 * once per frame to advance the counter, and a level change or clear drops everything.
 */
package org.quatelor.stellarcreateoptimization.client.light;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;

/**
 * Cache for per-block-entity packed render light.
 *
 * <p>Entries are keyed by block position and invalidated through a version
 * counter on the section that contains them. Each entry is also refreshed on
 * one frame out of four, chosen by a hash of its position. Sections reached by
 * Sodium Dynamic Lights sources bypass the cache.
 */
public final class BlockEntityRenderLightCache {
    public static final int MISS = Integer.MIN_VALUE;
    public static final int BYPASS = Integer.MIN_VALUE + 1;

    /**
     * Reduces both the frame number and the position hash to one of four phases, so each entry is
     * forced to refresh on every fourth frame.
     */
    private static final int REFRESH_MASK = 3;
    private static final int MAX_POSITIONS = 64 * 1024;
    private static final Long2ObjectOpenHashMap<Entry> LIGHT_BY_POSITION = new Long2ObjectOpenHashMap<>();
    private static final Long2ObjectOpenHashMap<SectionState> SECTIONS = new Long2ObjectOpenHashMap<>();
    /**
     * Ring buffer of keys in insertion order. Once the map is full, the slot at nextPositionSlot
     * holds the oldest key, which is evicted before that slot is overwritten.
     */
    private static final long[] POSITION_FIFO = new long[MAX_POSITIONS];
    private static ClientLevel currentLevel;
    private static long frame = 1;
    private static int nextPositionSlot;
    /**
     * One-entry memos of the last section and the last position looked up. They are reset whenever
     * the state or entry they point at is removed.
     */
    private static long lastSection;
    private static SectionState lastSectionState;
    private static long lastPosition;
    private static Entry lastPositionEntry;

    private BlockEntityRenderLightCache() {}

    public static void beginFrame() {
        frame++;
        // If the counter ever reaches Long.MAX_VALUE, every entry is dropped and counting
        // restarts, so stored frame numbers are never compared against a wrapped counter.
        if (frame == Long.MAX_VALUE) {
            clearEntries();
            frame = 1;
        }
        SodiumDynamicLightBridge.beginFrame();
    }

    public static int lookup(BlockAndTintGetter level, BlockPos position) {
        if (!(level instanceof ClientLevel clientLevel)) return BYPASS;
        ClientLevel current = Minecraft.getInstance().level;
        if (current != clientLevel) return BYPASS;
        ensureLevel(clientLevel);
        long section = sectionKey(position);
        if (SodiumDynamicLightBridge.affectsSection(clientLevel, section)) return BYPASS;
        long key = position.asLong();
        Entry entry = key == lastPosition ? lastPositionEntry : null;
        if (entry == null) {
            entry = LIGHT_BY_POSITION.get(key);
            lastPosition = key;
            lastPositionEntry = entry;
        }
        SectionState state = entry == null ? null : sectionState(section);
        // An entry counts only if its section currently has a live state, the entry points at that
        // same state object, and its recorded version matches the state's version.
        if (entry == null || state == null || state.references <= 0
                || entry.sectionState != state || entry.sectionVersion != state.version) return MISS;
        // A value stored during the current frame is always returned, even in the refresh phase,
        // so a compute-then-store is not repeated within one frame.
        if (entry.frame == frame) return entry.light;
        // The position hash picks the refresh phase. A key whose hash gives phase 2 misses on
        // frames 2, 6, 10 and so on, which spreads recomputation over four frames.
        int phase = (int) mix64(key) & REFRESH_MASK;
        return ((int) frame & REFRESH_MASK) == phase ? MISS : entry.light;
    }

    public static void store(BlockAndTintGetter level, BlockPos position, int packedLight) {
        if (!(level instanceof ClientLevel clientLevel)) return;
        ClientLevel current = Minecraft.getInstance().level;
        if (current != clientLevel) return;
        ensureLevel(clientLevel);
        long key = position.asLong();
        Entry entry = key == lastPosition ? lastPositionEntry : null;
        if (entry == null) entry = LIGHT_BY_POSITION.get(key);
        if (entry == null) {
            // When 65,536 positions are cached, the oldest is evicted first, so the map never
            // outgrows the ring buffer.
            if (LIGHT_BY_POSITION.size() >= MAX_POSITIONS) evictOldestPosition();
            long section = sectionKey(position);
            SectionState state = acquireSection(section);
            entry = new Entry(section, state);
            LIGHT_BY_POSITION.put(key, entry);
            POSITION_FIFO[nextPositionSlot++] = key;
            if (nextPositionSlot == MAX_POSITIONS) nextPositionSlot = 0;
        }
        lastPosition = key;
        lastPositionEntry = entry;
        entry.light = packedLight;
        entry.frame = frame;
        // Recording the current version keeps the entry valid until its section is next marked
        // dirty.
        entry.sectionVersion = entry.sectionState.version;
    }

    public static void sectionDirty(int sectionX, int sectionY, int sectionZ) {
        // Calls made from other threads are queued onto the render thread and replayed there.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(() -> sectionDirty(sectionX, sectionY, sectionZ));
            return;
        }
        long section = SectionPos.asLong(sectionX, sectionY, sectionZ);
        SectionState state = sectionState(section);
        if (state == null) return;
        // Rather than let the version wrap, the whole cache is cleared.
        if (state.version == Long.MAX_VALUE) {
            clearEntries();
            return;
        }
        state.version += 1;
    }

    public static void clear() {
        currentLevel = null;
        clearEntries();
        SodiumDynamicLightBridge.clear();
    }

    private static void ensureLevel(ClientLevel level) {
        if (currentLevel == level) return;
        currentLevel = level;
        clearEntries();
        SodiumDynamicLightBridge.clear();
    }

    private static void evictOldestPosition() {
        long key = POSITION_FIFO[nextPositionSlot];
        Entry entry = LIGHT_BY_POSITION.remove(key);
        // If the key in the ring slot is no longer in the map, the whole cache is cleared instead
        // of evicting a single entry.
        if (entry == null) {
            clearEntries();
            return;
        }
        if (key == lastPosition) resetPositionLookup();
        releaseSection(entry);
    }

    private static SectionState acquireSection(long section) {
        SectionState state = sectionState(section);
        if (state == null) {
            state = new SectionState();
            SECTIONS.put(section, state);
            lastSection = section;
            lastSectionState = state;
        }
        state.references++;
        return state;
    }

    private static void releaseSection(Entry entry) {
        SectionState state = entry.sectionState;
        state.references--;
        if (state.references != 0) return;
        // The section is removed from the map only if it still maps to this state, so a newer
        // state for the same section is kept.
        if (SECTIONS.get(entry.section) == state) SECTIONS.remove(entry.section);
        if (entry.section == lastSection && lastSectionState == state) resetSectionLookup();
    }

    private static SectionState sectionState(long section) {
        // A null memo is re-read from the map on every call, so a section that has gained state
        // since the last call is found.
        if (section != lastSection || lastSectionState == null) {
            lastSection = section;
            lastSectionState = SECTIONS.get(section);
        }
        return lastSectionState;
    }

    private static void clearEntries() {
        LIGHT_BY_POSITION.clear();
        SECTIONS.clear();
        nextPositionSlot = 0;
        resetLookups();
    }

    private static void resetLookups() {
        resetSectionLookup();
        resetPositionLookup();
    }

    private static void resetSectionLookup() {
        lastSection = Long.MIN_VALUE;
        lastSectionState = null;
    }

    private static void resetPositionLookup() {
        lastPosition = Long.MIN_VALUE;
        lastPositionEntry = null;
    }

    private static long sectionKey(BlockPos position) {
        return SectionPos.asLong(SectionPos.blockToSectionCoord(position.getX()),
                SectionPos.blockToSectionCoord(position.getY()),
                SectionPos.blockToSectionCoord(position.getZ()));
    }

    /**
     * Scrambles all 64 bits of the position key, so neighbouring positions fall into different
     * refresh phases.
     */
    private static long mix64(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    private static final class Entry {
        private final long section;
        private final SectionState sectionState;
        private int light;
        private long sectionVersion;
        private long frame;

        private Entry(long section, SectionState sectionState) {
            this.section = section;
            this.sectionState = sectionState;
        }
    }

    private static final class SectionState {
        private long version;
        private int references;
    }
}
