/*
 * Checks PumpPressureGraphSearch.search against plainSearch, a copy of the recursive search
 * without memoising, on small hand-built pipe graphs. Both searches run over the same graph,
 * targets and start face, and must return the same boolean and fill the distance-to-faces map the
 * same way. The pipe helper writes into the shared graph field, which each test gets fresh because
 * JUnit makes a new instance per test method.
 */
package org.quatelor.stellarcreateoptimization.fluids.pump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.data.Iterate;
import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

class PumpPressureGraphSearchTest {
    /**
     * Each position maps to its distance, which becomes the key in the result map, and to a flag
     * for each open side; a side missing from the inner map is closed. Pulling follows sides
     * flagged true, and pushing follows sides flagged false.
     */
    private final Map<BlockPos, Pair<Integer, Map<Direction, Boolean>>> graph = new HashMap<>();

    /**
     * The back side is flagged false and every forward side true, so a pull runs along the forward
     * sides and a push runs through the back. A later call for the same position replaces the
     * whole entry.
     */
    private void pipe(BlockPos pos, int distance, Direction back, Direction... forward) {
        Map<Direction, Boolean> sides = new EnumMap<>(Direction.class);
        sides.put(back, false);
        for (Direction side : forward) {
            sides.put(side, true);
        }
        graph.put(pos, Pair.of(distance, sides));
    }

    /** Create's pump search as it stands without memoising: the reference the helper must match. */
    private static boolean plainSearch(Map<BlockPos, Pair<Integer, Map<Direction, Boolean>>> graph, Set<BlockFace> targets,
            Map<Integer, Set<BlockFace>> validFaces, BlockFace face, boolean pull) {
        Pair<Integer, Map<Direction, Boolean>> pair = graph.get(face.getPos());
        if (pair == null) return false;
        boolean found = false;
        for (Direction side : Iterate.directions) {
            if (side == face.getFace() || !pair.getSecond().containsKey(side)) continue;
            BlockFace local = new BlockFace(face.getPos(), side);
            // A target face is recorded under this pipe's distance and ends that branch: the
            // search does not look past it, whatever its flag is.
            if (targets.contains(local)) {
                validFaces.computeIfAbsent(pair.getFirst(), d -> new HashSet<>()).add(local);
                found = true;
                continue;
            }
            if (pair.getSecond().get(side) != pull) continue;
            // The search enters the neighbouring position through the side that faces back here,
            // and records this side only if that branch found a target.
            if (!plainSearch(graph, targets, validFaces,
                    new BlockFace(face.getPos().relative(side), side.getOpposite()), pull)) continue;
            validFaces.computeIfAbsent(pair.getFirst(), d -> new HashSet<>()).add(local);
            found = true;
        }
        // The entry face is added last and only on success, so pipes on dead-end branches leave
        // nothing in the map.
        if (found) validFaces.computeIfAbsent(pair.getFirst(), d -> new HashSet<>()).add(face);
        return found;
    }

    @Test
    void findsTheSameTargetsAndFacesAsThePlainSearch() {
        // A line of three pipes east of the pump; the middle one branches up into a pipe that
        // leads north out of the graph (a dead end). The target is the east end of the line.
        BlockPos a = new BlockPos(1, 0, 0);
        BlockPos b = new BlockPos(2, 0, 0);
        BlockPos c = new BlockPos(3, 0, 0);
        BlockPos up = new BlockPos(2, 1, 0);
        pipe(a, 1, Direction.WEST, Direction.EAST);
        pipe(b, 2, Direction.WEST, Direction.EAST, Direction.UP);
        pipe(c, 3, Direction.WEST, Direction.EAST);
        pipe(up, 3, Direction.DOWN, Direction.NORTH);
        Set<BlockFace> targets = Set.of(new BlockFace(c, Direction.EAST));
        BlockFace start = new BlockFace(a, Direction.WEST);

        Map<Integer, Set<BlockFace>> expected = new HashMap<>();
        Map<Integer, Set<BlockFace>> actual = new HashMap<>();
        // Trace: a to b to c, whose east side is the target, gives {1: a west and east, 2: b west
        // and east, 3: c west and east}. b's up branch reaches up, whose north side leads to a
        // position outside the graph, so that branch returns false.
        assertTrue(plainSearch(graph, targets, expected, start, true));
        assertTrue(PumpPressureGraphSearch.search(graph, targets, actual, start, true));
        assertEquals(expected, actual);
        // The dead-end branch leaves no faces behind.
        assertFalse(actual.get(3).contains(new BlockFace(up, Direction.DOWN)));
        assertFalse(actual.get(2).contains(new BlockFace(b, Direction.UP)));

        // Pushing follows the other flags: back out of the line, where nothing waits.
        Map<Integer, Set<BlockFace>> pushed = new HashMap<>();
        // From c's east face the push walks west through b and a and off the graph. The target is
        // the entry face itself, which is skipped, so both searches return false.
        assertEquals(plainSearch(graph, targets, new HashMap<>(), new BlockFace(c, Direction.EAST), false),
                PumpPressureGraphSearch.search(graph, targets, pushed, new BlockFace(c, Direction.EAST), false));
        assertTrue(pushed.isEmpty());
    }

    @Test
    void facesReachedTwiceAreRecordedLikeThePlainSearch() {
        // Two routes from a (over b and over c) meet in e, so e's way on into f is searched twice.
        BlockPos a = new BlockPos(0, 0, 0);
        BlockPos e = new BlockPos(1, 0, 1);
        BlockPos f = new BlockPos(2, 0, 1);
        pipe(a, 1, Direction.WEST, Direction.EAST, Direction.SOUTH);
        pipe(new BlockPos(1, 0, 0), 2, Direction.WEST, Direction.SOUTH);
        pipe(new BlockPos(0, 0, 1), 2, Direction.NORTH, Direction.EAST);
        pipe(e, 3, Direction.NORTH, Direction.EAST);
        // e gets a second side flagged false, so a pull that enters from the north does not turn
        // west.
        graph.get(e).getSecond().put(Direction.WEST, false);
        pipe(f, 4, Direction.WEST, Direction.EAST);
        Set<BlockFace> targets = Set.of(new BlockFace(f, Direction.EAST));
        BlockFace start = new BlockFace(a, Direction.WEST);

        Map<Integer, Set<BlockFace>> expected = new HashMap<>();
        Map<Integer, Set<BlockFace>> actual = new HashMap<>();
        plainSearch(graph, targets, expected, start, true);
        assertTrue(PumpPressureGraphSearch.search(graph, targets, actual, start, true));
        assertEquals(expected, actual);
        // e is entered from the west through (0,0,1) and from the north through (1,0,0). Both
        // entry faces and the shared east face land in e's distance-3 set, where the second
        // route's east face is a duplicate.
        assertEquals(Set.of(new BlockFace(e, Direction.NORTH), new BlockFace(e, Direction.WEST),
                new BlockFace(e, Direction.EAST)), actual.get(3));
    }
}
