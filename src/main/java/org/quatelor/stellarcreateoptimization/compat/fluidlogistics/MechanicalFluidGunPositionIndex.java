/*
 * Keeps two mirrored maps between gun positions and their packed target positions: one answers
 * which guns target a belt, the other lets a gun's old targets be found and unlinked. update
 * always removes the gun first, so each gun appears under exactly the targets of its latest
 * update.
 */
package org.quatelor.stellarcreateoptimization.compat.fluidlogistics;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

final class MechanicalFluidGunPositionIndex {
    private final Long2ObjectOpenHashMap<LongOpenHashSet> gunsByTarget = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<LongOpenHashSet> targetsByGun = new Long2ObjectOpenHashMap<>();

    void update(long gunPos, long[] targetPositions) {
        remove(gunPos);
        // An empty target list leaves the gun fully removed.
        if (targetPositions.length == 0) {
            return;
        }

        LongOpenHashSet uniqueTargets = new LongOpenHashSet(targetPositions.length);
        for (long targetPos : targetPositions) {
            // Duplicate targets in the input are linked only once.
            if (uniqueTargets.add(targetPos)) {
                gunsByTarget.computeIfAbsent(targetPos, ignored -> new LongOpenHashSet()).add(gunPos);
            }
        }

        targetsByGun.put(gunPos, uniqueTargets);
    }

    void remove(long gunPos) {
        LongOpenHashSet targets = targetsByGun.remove(gunPos);
        if (targets == null) {
            return;
        }

        for (long targetPos : targets) {
            LongOpenHashSet guns = gunsByTarget.get(targetPos);
            if (guns == null) {
                continue;
            }

            guns.remove(gunPos);
            // Empty sets are dropped so candidates reports an empty set and the map does not grow
            // with dead keys.
            if (guns.isEmpty()) {
                gunsByTarget.remove(targetPos);
            }
        }
    }

    void clear() {
        gunsByTarget.clear();
        targetsByGun.clear();
    }

    /**
     * Returns the stored set itself, so a later remove or update for one of its guns changes what
     * a caller is iterating.
     */
    LongSet candidates(long targetPos) {
        LongOpenHashSet candidates = gunsByTarget.get(targetPos);
        return candidates == null ? LongSets.emptySet() : candidates;
    }
}
