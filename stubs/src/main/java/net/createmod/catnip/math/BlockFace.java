// Stand-in for Catnip's BlockFace (net.createmod.catnip.math): a position and one of its faces, value equality via Pair.
package net.createmod.catnip.math;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockFace extends Pair<BlockPos, Direction> {
    public BlockFace(BlockPos first, Direction second) {
        super(first, second);
    }

    public BlockPos getPos() {
        return getFirst();
    }

    public Direction getFace() {
        return getSecond();
    }

    public BlockPos getConnectedPos() {
        return getPos().relative(getFace());
    }

    public BlockFace getOpposite() {
        return new BlockFace(getConnectedPos(), getFace().getOpposite());
    }
}
