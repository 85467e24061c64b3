/*
 * Decides whether a crushing wheel can skip its controller-repair work because its partner wheel
 * has already done it this tick with identical inputs. shouldSkip finds the matching wheel two
 * blocks away, orders the pair the same way from either side, and captures both wheels, the block
 * between them and its crushing speed in a PairSnapshot. A per-level LevelState keeps one snapshot
 * per controller position and axis for the current game time only. The second wheel of an
 * unchanged pair gets true, while the first call each tick, and any call after a change, gets
 * false.
 */
package org.quatelor.stellarcreateoptimization.kinetics;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlock;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlockEntity;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class CrushingWheelControllerRepairDeduplicator {
    /**
     * Keyed weakly by level, so an entry goes away once its ServerLevel is no longer strongly
     * reachable; each level gets its own tick-scoped snapshots.
     */
    private static final Map<ServerLevel, LevelState> LEVEL_STATES = new WeakHashMap<>();

    private CrushingWheelControllerRepairDeduplicator() {
    }

    public static boolean shouldSkip(
            ServerLevel level,
            CrushingWheelBlockEntity wheel,
            BlockState wheelState,
            Direction direction,
            Direction.Axis wheelAxis
    ) {
        BlockPos wheelPos = wheel.getBlockPos();
        // Paired wheels sit two blocks apart along direction, and the controller block lies at the
        // one position between them.
        BlockPos otherWheelPos = wheelPos.relative(direction, 2);
        BlockState otherWheelState = level.getBlockState(otherWheelPos);
        if (!AllBlocks.CRUSHING_WHEEL.has(otherWheelState)
                || otherWheelState.getValue(CrushingWheelBlock.AXIS) != wheelAxis) {
            return false;
        }

        BlockEntity otherBlockEntity = level.getBlockEntity(otherWheelPos);
        // An exact class check, so a subclass of CrushingWheelBlockEntity never counts as a
        // partner and the call returns false.
        if (otherBlockEntity == null || otherBlockEntity.getClass() != CrushingWheelBlockEntity.class) {
            return false;
        }

        CrushingWheelBlockEntity otherWheel = (CrushingWheelBlockEntity) otherBlockEntity;
        if (otherWheel.isRemoved() || otherWheel.getLevel() != level) {
            return false;
        }

        // Both wheels must build the same snapshot. With a wheel at x=10 facing EAST, the partner
        // is x=12 and the x=10 wheel is first. From x=12 facing WEST, currentWheelFirst is false,
        // so x=10 is again first and the controller key is still x=11.
        boolean currentWheelFirst = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        CrushingWheelBlockEntity firstWheel = currentWheelFirst ? wheel : otherWheel;
        CrushingWheelBlockEntity secondWheel = currentWheelFirst ? otherWheel : wheel;
        BlockState firstWheelState = currentWheelFirst ? wheelState : otherWheelState;
        BlockState secondWheelState = currentWheelFirst ? otherWheelState : wheelState;

        BlockPos controllerPos = wheelPos.relative(direction);
        BlockState controllerState = level.getBlockState(controllerPos);
        BlockEntity controllerBlockEntity = level.getBlockEntity(controllerPos);
        boolean hasController = controllerBlockEntity instanceof CrushingWheelControllerBlockEntity;
        // Speeds are compared as raw float bits: NaN matches itself, and 0.0 and -0.0 differ. With
        // no controller entity the speed slot is 0, and hasController keeps that case apart from a
        // real speed whose bits are 0.
        int controllerSpeed = hasController
                ? Float.floatToRawIntBits(((CrushingWheelControllerBlockEntity) controllerBlockEntity).crushingspeed)
                : 0;

        PairSnapshot snapshot = new PairSnapshot(
                firstWheelState,
                secondWheelState,
                Float.floatToRawIntBits(firstWheel.getSpeed()),
                Float.floatToRawIntBits(secondWheel.getSpeed()),
                controllerState,
                hasController,
                controllerSpeed
        );

        LevelState state = LEVEL_STATES.computeIfAbsent(level, ignored -> new LevelState());
        // The key is the pair's axis plus the packed controller position, so both wheels of a pair
        // hit the same map entry.
        return state.isDuplicate(level.getGameTime(), direction.getAxis(), controllerPos.asLong(), snapshot);
    }

    private static final class LevelState {
        private final EnumMap<Direction.Axis, Long2ObjectOpenHashMap<PairSnapshot>> pairs =
                new EnumMap<>(Direction.Axis.class);
        /**
         * Starts at Long.MIN_VALUE so the first real game time always counts as a new tick.
         */
        private long gameTime = Long.MIN_VALUE;

        private LevelState() {
            for (Direction.Axis axis : Direction.Axis.values()) {
                pairs.put(axis, new Long2ObjectOpenHashMap<>());
            }
        }

        private boolean isDuplicate(long currentGameTime, Direction.Axis pairAxis, long controllerPos, PairSnapshot snapshot) {
            // Snapshots only last one game tick. On the first call of a new tick every axis map is
            // emptied, so a match can only come from the partner wheel in the same tick.
            if (gameTime != currentGameTime) {
                gameTime = currentGameTime;
                for (Long2ObjectOpenHashMap<PairSnapshot> pairsForAxis : pairs.values()) {
                    pairsForAxis.clear();
                }
            }

            // put stores the new snapshot and returns the old one, or null if there was none.
            // equals(null) is false, so the first wheel of a pair each tick is never skipped.
            PairSnapshot previous = pairs.get(pairAxis).put(controllerPos, snapshot);
            return snapshot.equals(previous);
        }
    }

    /**
     * Record equality over all seven components decides whether the pair is unchanged.
     */
    private record PairSnapshot(
            BlockState firstWheelState,
            BlockState secondWheelState,
            int firstWheelSpeed,
            int secondWheelSpeed,
            BlockState controllerState,
            boolean hasController,
            int controllerSpeed
    ) {
    }
}
