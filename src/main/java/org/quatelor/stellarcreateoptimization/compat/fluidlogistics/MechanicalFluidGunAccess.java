/*
 * Gives the belt index a gun's packed targets, its per-belt eligibility check and its processing
 * behaviour.
 */
package org.quatelor.stellarcreateoptimization.compat.fluidlogistics;

import com.simibubi.create.content.kinetics.belt.behaviour.BeltProcessingBehaviour;

import net.minecraft.core.BlockPos;

public interface MechanicalFluidGunAccess {
    long[] stellar$getAbsoluteTargetPositions();

    boolean stellar$isBeltCandidate(BlockPos pos);

    BeltProcessingBehaviour stellar$getBeltProcessingBehaviour();
}
