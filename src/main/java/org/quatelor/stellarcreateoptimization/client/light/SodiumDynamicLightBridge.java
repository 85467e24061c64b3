/*
 * Answers whether a dynamic light source from the Sodium Dynamic Lights mod could reach a section,
 * and returns false at once when that mod is not loaded. The first query in a frame reflectively
 * copies the positions of lit sources in the given level into parallel arrays. Each later query
 * tests the section against every source and remembers the answer for the rest of the frame. After
 * enough queries against enough sources, a set of every reachable section is built once and
 * answers the remaining queries. A failed or incomplete snapshot makes every section count as
 * affected.
 */
package org.quatelor.stellarcreateoptimization.client.light;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.neoforged.fml.ModList;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;

/**
 * Bounded, frame-local query for whether a section is within reach of a
 * Sodium Dynamic Lights source.
 *
 * <p>The light sources are snapshotted once per frame through reflection.
 * Sparse queries test each source directly; once enough queries arrive
 * against enough sources, the snapshot is turned into a bounded set of
 * affected sections. If the snapshot cannot be taken, every section counts
 * as affected.
 */
final class SodiumDynamicLightBridge {
    /**
     * Byte codes for the per-frame result map. Zero is left unused because the map returns 0 for a
     * missing key.
     */
    private static final byte UNAFFECTED = 1;
    private static final byte AFFECTED = 2;
    private static final int MAX_SECTIONS = 32_768;
    /**
     * Limits the total number of sections examined while building the index to eight times the set
     * size limit, which is 262,144.
     */
    private static final int MAX_SOURCE_SECTION_VISITS = MAX_SECTIONS * 8;
    private static final int MAX_SOURCES = 16_384;
    private static final int INDEX_MIN_SOURCES = 8;
    private static final int INDEX_MIN_QUERIES = 32;
    private static final boolean LOADED = ModList.get().isLoaded("sodiumdynamiclights");

    private static final Long2ByteOpenHashMap SECTION_RESULTS = new Long2ByteOpenHashMap();
    private static final LongOpenHashSet AFFECTED_SECTIONS = new LongOpenHashSet();
    private static Access access;
    private static boolean accessFailed;
    private static boolean failureLogged;
    private static boolean snapshotReady;
    private static boolean snapshotValid;
    private static boolean sectionIndexAttempted;
    private static boolean sectionIndexReady;

    /**
     * Parallel coordinate arrays for the snapshotted sources, grown by ensureCapacity. Only the
     * first sourceCount slots are meaningful.
     */
    private static double[] sourceX = new double[8];
    private static double[] sourceY = new double[8];
    private static double[] sourceZ = new double[8];
    private static int sourceCount;
    private static double radiusSquared;

    private SodiumDynamicLightBridge() {}

    /**
     * Discards every per-frame result and makes the next query take a new snapshot. access and the
     * failure flags are kept, so a created Access is reused and a failure is never retried.
     */
    static void beginFrame() {
        SECTION_RESULTS.clear();
        AFFECTED_SECTIONS.clear();
        snapshotReady = false;
        snapshotValid = false;
        sectionIndexAttempted = false;
        sectionIndexReady = false;
        sourceCount = 0;
    }

    static void clear() {
        beginFrame();
    }

    static boolean affectsSection(ClientLevel level, long section) {
        if (!LOADED) return false;
        // Once built, the index alone answers queries for the rest of the frame.
        if (sectionIndexReady) return AFFECTED_SECTIONS.contains(section);
        byte cached = SECTION_RESULTS.get(section);
        if (cached != 0) return cached == AFFECTED;
        ensureSnapshot(level);
        // The index is attempted at most once per frame, only when there are more than eight
        // sources and at least 32 sections have already been answered individually.
        if (snapshotValid && sourceCount > INDEX_MIN_SOURCES
                && !sectionIndexAttempted && SECTION_RESULTS.size() >= INDEX_MIN_QUERIES) {
            sectionIndexAttempted = true;
            sectionIndexReady = buildSectionIndex();
            if (sectionIndexReady) return AFFECTED_SECTIONS.contains(section);
        }
        boolean affected = !snapshotValid || intersectsSection(section);
        // Answers are remembered for up to MAX_SECTIONS sections; any beyond that are recomputed
        // on each query.
        if (SECTION_RESULTS.size() < MAX_SECTIONS) {
            SECTION_RESULTS.put(section, affected ? AFFECTED : UNAFFECTED);
        }
        return affected;
    }

    private static void ensureSnapshot(ClientLevel level) {
        if (snapshotReady) return;
        // The flag is set before any work, so a failed or partial snapshot is not retried until
        // the next beginFrame.
        snapshotReady = true;
        if (accessFailed) return;
        try {
            if (access == null) access = Access.create();
            // With no manager instance, the snapshot stays invalid for this frame, and creating
            // the Access is tried again on a later frame.
            if (access == null) return;

            Object manager = access.manager();
            Set<Object> sources = (Set<Object>) access.sources().get(manager);
            ReentrantReadWriteLock lock = (ReentrantReadWriteLock) access.lock().get(manager);
            // The source set is iterated under the manager's read lock, which is released even if
            // a reflective call throws.
            lock.readLock().lock();
            try {
                for (Object source : sources) {
                    if ((int) access.luminance().invoke(source) <= 0
                            || access.level().invoke(source) != level) continue;
                    // Reaching MAX_SOURCES, or finding a non-finite coordinate, returns without
                    // setting snapshotValid, so every section counts as affected for this frame.
                    if (sourceCount >= MAX_SOURCES) return;
                    ensureCapacity(sourceCount + 1);
                    sourceX[sourceCount] = (double) access.x().invoke(source);
                    sourceY[sourceCount] = (double) access.y().invoke(source);
                    sourceZ[sourceCount] = (double) access.z().invoke(source);
                    if (!Double.isFinite(sourceX[sourceCount])
                            || !Double.isFinite(sourceY[sourceCount])
                            || !Double.isFinite(sourceZ[sourceCount])) return;
                    sourceCount++;
                }
            } finally {
                lock.readLock().unlock();
            }
            radiusSquared = access.radius() * access.radius();
            snapshotValid = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            fail(exception);
        }
    }

    private static boolean intersectsSection(long section) {
        for (int index = 0; index < sourceCount; index++) {
            if (intersectsSection(section, index)) return true;
        }
        return false;
    }

    private static boolean intersectsSection(long section, int index) {
        // The test box spans the block centres of the section. For section x = 2 it runs from 32.5
        // to 47.5, so a source at x = 30 is 2.5 away on that axis.
        double minX = (SectionPos.x(section) << 4) + 0.5;
        double minY = (SectionPos.y(section) << 4) + 0.5;
        double minZ = (SectionPos.z(section) << 4) + 0.5;
        double maxX = minX + 15.0;
        double maxY = minY + 15.0;
        double maxZ = minZ + 15.0;
        double dx = axisDistance(sourceX[index], minX, maxX);
        double dy = axisDistance(sourceY[index], minY, maxY);
        double dz = axisDistance(sourceZ[index], minZ, maxZ);
        // Compares the squared distance from the source to the nearest point of the box with the
        // squared radius, which avoids a square root.
        return dx * dx + dy * dy + dz * dz <= radiusSquared;
    }

    private static boolean buildSectionIndex() {
        int visits = 0;
        double radius = access.radius();
        for (int index = 0; index < sourceCount; index++) {
            // Each source's reach is bounded by a cube of sections. With radius 15 and x = 40, the
            // x range is floor(25/16) = 1 to floor(55/16) = 3.
            double minX = Math.floor((sourceX[index] - radius) / 16.0);
            double minY = Math.floor((sourceY[index] - radius) / 16.0);
            double minZ = Math.floor((sourceZ[index] - radius) / 16.0);
            double maxX = Math.floor((sourceX[index] + radius) / 16.0);
            double maxY = Math.floor((sourceY[index] + radius) / 16.0);
            double maxZ = Math.floor((sourceZ[index] + radius) / 16.0);
            // Section coordinates must fit the packed SectionPos long.
            if (minX < -2097152.0 || maxX > 2097151.0
                    || minZ < -2097152.0 || maxZ > 2097151.0
                    || minY < -524288.0 || maxY > 524287.0) {
                return discardSectionIndex();
            }
            // The count is kept as a double and compared with the remaining budget, so a huge box
            // is rejected before it can overflow the int visit counter.
            double count = (maxX - minX + 1.0) * (maxY - minY + 1.0) * (maxZ - minZ + 1.0);
            if (count > MAX_SOURCE_SECTION_VISITS - visits) return discardSectionIndex();
            visits += (int) count;
            for (int x = (int) minX; x <= (int) maxX; x++) {
                for (int y = (int) minY; y <= (int) maxY; y++) {
                    for (int z = (int) minZ; z <= (int) maxZ; z++) {
                        long section = SectionPos.asLong(x, y, z);
                        // Only sections that pass the exact distance test are added, so the index
                        // gives the same answers as per-source testing.
                        if (!intersectsSection(section, index)) continue;
                        // Adding a new section past MAX_SECTIONS discards the whole index, and
                        // queries fall back to testing each source.
                        if (AFFECTED_SECTIONS.size() >= MAX_SECTIONS && !AFFECTED_SECTIONS.contains(section)) {
                            return discardSectionIndex();
                        }
                        AFFECTED_SECTIONS.add(section);
                    }
                }
            }
        }
        return true;
    }

    private static boolean discardSectionIndex() {
        AFFECTED_SECTIONS.clear();
        return false;
    }

    private static double axisDistance(double value, double min, double max) {
        return value < min ? min - value : value > max ? value - max : 0.0;
    }

    private static void ensureCapacity(int required) {
        if (required <= sourceX.length) return;
        int capacity = sourceX.length * 2;
        while (capacity < required) capacity *= 2;
        double[] expandedX = new double[capacity];
        double[] expandedY = new double[capacity];
        double[] expandedZ = new double[capacity];
        System.arraycopy(sourceX, 0, expandedX, 0, sourceCount);
        System.arraycopy(sourceY, 0, expandedY, 0, sourceCount);
        System.arraycopy(sourceZ, 0, expandedZ, 0, sourceCount);
        sourceX = expandedX;
        sourceY = expandedY;
        sourceZ = expandedZ;
    }

    private static void fail(Throwable throwable) {
        // Marks access as failed permanently, so later snapshots are skipped and every section
        // counts as affected. The warning is logged only once.
        accessFailed = true;
        snapshotValid = false;
        if (failureLogged) return;
        failureLogged = true;
        StellarCreateOptimization.LOGGER.warn(
                "Sodium Dynamic Lights section query unavailable; cross-frame render-light reuse is bypassed",
                throwable);
    }

    private record Access(Object manager, Field sources, Field lock, Method x, Method y, Method z,
                          Method level, Method luminance, double radius) {
        /**
         * Finds the manager, its private source set, lock and radius fields, and the per-source
         * accessor methods by name. Returns null when the manager instance is not yet available.
         */
        private static Access create() throws ReflectiveOperationException {
            ClassLoader loader = SodiumDynamicLightBridge.class.getClassLoader();
            Class<?> managerClass = Class.forName("toni.sodiumdynamiclights.SodiumDynamicLights", true, loader);
            Object manager = managerClass.getMethod("get").invoke(null);
            if (manager == null) return null;
            Field sources = managerClass.getDeclaredField("dynamicLightSources");
            Field lock = managerClass.getDeclaredField("lightSourcesLock");
            Field maxRadius = managerClass.getDeclaredField("MAX_RADIUS");
            sources.setAccessible(true);
            lock.setAccessible(true);
            maxRadius.setAccessible(true);
            Class<?> sourceClass = Class.forName("toni.sodiumdynamiclights.DynamicLightSource", false, loader);
            double radius = maxRadius.getDouble(null);
            // A non-positive or non-finite radius is reported as a reflection failure, which leads
            // to every section counting as affected.
            if (radius <= 0.0 || !Double.isFinite(radius)) {
                throw new ReflectiveOperationException("Invalid dynamic-light radius: " + radius);
            }
            return new Access(manager, sources, lock,
                    sourceClass.getMethod("sdl$getDynamicLightX"),
                    sourceClass.getMethod("sdl$getDynamicLightY"),
                    sourceClass.getMethod("sdl$getDynamicLightZ"),
                    sourceClass.getMethod("sdl$getDynamicLightLevel"),
                    sourceClass.getMethod("sdl$getLuminance"),
                    radius);
        }
    }
}
