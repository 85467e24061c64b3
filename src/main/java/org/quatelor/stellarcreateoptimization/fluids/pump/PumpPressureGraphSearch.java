/*
 * Finds which pipe faces lie on a route from a starting face to any target face, using a
 * depth-first search over a pipe graph. Each position maps to a pair of its distance and a map
 * from direction to flag. The search follows only connections whose flag equals pull. Every face
 * on a successful route is added to validFaces under its position's distance. A per-call memo
 * keyed by face lets repeated visits reuse a result and re-record the face.
 */
package org.quatelor.stellarcreateoptimization.fluids.pump;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.data.Iterate;
import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class PumpPressureGraphSearch {
    private PumpPressureGraphSearch() {
    }

    public static boolean search(
            Map<BlockPos, Pair<Integer, Map<Direction, Boolean>>> pipeGraph, Set<BlockFace> targets,
            Map<Integer, Set<BlockFace>> validFaces, BlockFace currentFace, boolean pull
    ) {
        return search(pipeGraph, targets, validFaces, currentFace, pull, new HashMap<>());
    }

    private static boolean search(
            Map<BlockPos, Pair<Integer, Map<Direction, Boolean>>> pipeGraph,
            Set<BlockFace> targets, Map<Integer, Set<BlockFace>> validFaces,
            BlockFace currentFace, boolean pull, Map<BlockFace, Boolean> cachedResults
    ) {
        BlockPos currentPos = currentFace.getPos();
        Pair<Integer, Map<Direction, Boolean>> pair = pipeGraph.get(currentPos);
        if (pair == null) return false;

        // On a memo hit, a true result still re-adds this face under its distance. validFaces
        // holds sets, so the repeat costs nothing but keeps the recording complete.
        Boolean cached = cachedResults.get(currentFace);
        if (cached != null) {
            if (cached) addValidFace(validFaces, pair.getFirst(), currentFace);
            return cached;
        }

        int distance = pair.getFirst();
        Map<Direction, Boolean> connections = pair.getSecond();
        boolean result = false;
        for (Direction nextFacing : Iterate.directions) {
            // The face the search came in through is skipped so that it does not walk straight
            // back, and directions with no connection entry are not pipes.
            if (nextFacing == currentFace.getFace() || !connections.containsKey(nextFacing)) continue;
            BlockFace localTarget = new BlockFace(currentPos, nextFacing);
            // A target that sits on a local face ends this branch at once. Otherwise, the search
            // moves into the neighbour, entering through the opposite face. For example, leaving
            // east from (0,0,0) continues at (1,0,0) facing west.
            if (targets.contains(localTarget)) {
                addValidFace(validFaces, distance, localTarget);
                result = true;
            } else if (connections.get(nextFacing) == pull && search(
                    pipeGraph, targets, validFaces, new BlockFace(currentPos.relative(nextFacing),
                            nextFacing.getOpposite()), pull, cachedResults
            )) {
                addValidFace(validFaces, distance, localTarget);
                result = true;
            }
        }

        // The result is stored only after every direction has been tried.
        cachedResults.put(currentFace, result);
        if (result) addValidFace(validFaces, distance, currentFace);
        return result;
    }

    private static void addValidFace(Map<Integer, Set<BlockFace>> validFaces, int distance, BlockFace face) {
        // Faces are grouped by distance, and a new set is created the first time a distance
        // appears.
        validFaces.computeIfAbsent(distance, ignored -> new HashSet<>()).add(face);
    }
}
