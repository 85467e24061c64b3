// Stand-in for Create's RotationPropagator (com.simibubi.create.content.kinetics): the members the propagation mixin hooks; no network is walked here.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class RotationPropagator {
    public static void handleAdded(Level level, BlockPos pos, KineticBlockEntity addedBE) {
    }

    public static void handleRemoved(Level level, BlockPos pos, KineticBlockEntity removedBE) {
    }

    /**
     * Always 0 in this stub; the game's returns the speed ratio between the two blocks, 0 when
     * they do not connect.
     */
    private static float getRotationSpeedModifier(KineticBlockEntity from, KineticBlockEntity to) {
        return 0;
    }

    private static void propagateNewSource(KineticBlockEntity currentTE) {
    }

    private static void propagateMissingSource(KineticBlockEntity updateTE) {
    }

    private static List<KineticBlockEntity> getConnectedNeighbours(KineticBlockEntity be) {
        return new ArrayList<>();
    }

    private static List<BlockPos> getPotentialNeighbourLocations(KineticBlockEntity be) {
        return new ArrayList<>();
    }
}
