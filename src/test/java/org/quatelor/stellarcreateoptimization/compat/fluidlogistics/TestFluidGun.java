/*
 * Stands in for a mechanical fluid gun block entity. It holds fixed target positions packed with
 * BlockPos.asLong, a candidate flag that tests can switch off, and one BeltProcessingBehaviour
 * whose identity the lookup tests compare with assertSame.
 */
package org.quatelor.stellarcreateoptimization.compat.fluidlogistics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.behaviour.BeltProcessingBehaviour;

import java.util.Arrays;

import net.minecraft.core.BlockPos;

/**
 * A fluid gun as MechanicalFluidGunBlockEntityMixin makes it: targets as packed absolute positions
 * and its own belt behaviour.
 */
public class TestFluidGun extends KineticBlockEntity implements MechanicalFluidGunAccess {
    public final BeltProcessingBehaviour behaviour = new BeltProcessingBehaviour(this);
    private final long[] targets;
    public boolean candidate = true;

    public TestFluidGun(BlockPos pos, BlockPos... targets) {
        // The block entity type and the state are null; only the position is needed.
        super(null, pos, null);
        // The targets are packed once here, and the getter returns this same array each time.
        this.targets = Arrays.stream(targets).mapToLong(BlockPos::asLong).toArray();
    }

    @Override
    public long[] stellar$getAbsoluteTargetPositions() {
        return targets;
    }

    @Override
    public boolean stellar$isBeltCandidate(BlockPos pos) {
        // The position is ignored: a gun is either a candidate for every belt or for none.
        return candidate;
    }

    @Override
    public BeltProcessingBehaviour stellar$getBeltProcessingBehaviour() {
        return behaviour;
    }
}
