/*
 * Checks the map from gun keys to target positions: update replaces a gun's whole target set and
 * merges duplicates, remove of an unknown key does nothing, and an empty update clears a gun.
 */
package org.quatelor.stellarcreateoptimization.compat.fluidlogistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Set;

import org.junit.jupiter.api.Test;

class MechanicalFluidGunPositionIndexTest {
    private static Set<Long> set(LongSet longs) {
        // Copies to a boxed Set so that equals compares contents whatever the LongSet
        // implementation is.
        return Set.copyOf(longs);
    }

    @Test
    void updateReplacesAGunsTargetsAndRemoveEmptiesThem() {
        MechanicalFluidGunPositionIndex index = new MechanicalFluidGunPositionIndex();
        // The duplicate 10 collapses into one entry for gun 1.
        index.update(1L, new long[] {10L, 11L, 10L});
        index.update(2L, new long[] {10L});
        assertEquals(Set.of(1L, 2L), set(index.candidates(10L)));
        assertEquals(Set.of(1L), set(index.candidates(11L)));

        // A new target list replaces the old one completely.
        index.update(1L, new long[] {12L});
        assertEquals(Set.of(2L), set(index.candidates(10L)));
        assertTrue(index.candidates(11L).isEmpty());
        assertEquals(Set.of(1L), set(index.candidates(12L)));

        index.remove(2L);
        // Removing key 3, which was never added, neither throws nor changes anything.
        index.remove(3L);
        assertTrue(index.candidates(10L).isEmpty());
        // An empty target array leaves gun 1 with no targets.
        index.update(1L, new long[0]);
        assertTrue(index.candidates(12L).isEmpty());
    }
}
