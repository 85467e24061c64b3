// Stand-in for Create's AllFanProcessingTypes (com.simibubi.create.content.kinetics.fan.processing): the four built-in types (never valid here).
package com.simibubi.create.content.kinetics.fan.processing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Every isValidAt here returns false for any position, while in Create each type checks the block
 * or fluid found there.
 */
public class AllFanProcessingTypes {
    public static final BlastingType BLASTING = new BlastingType();
    public static final HauntingType HAUNTING = new HauntingType();
    public static final SmokingType SMOKING = new SmokingType();
    public static final SplashingType SPLASHING = new SplashingType();

    public static class BlastingType implements FanProcessingType {
        @Override
        public boolean isValidAt(Level level, BlockPos pos) {
            return false;
        }
    }

    public static class HauntingType implements FanProcessingType {
        @Override
        public boolean isValidAt(Level level, BlockPos pos) {
            return false;
        }
    }

    public static class SmokingType implements FanProcessingType {
        @Override
        public boolean isValidAt(Level level, BlockPos pos) {
            return false;
        }
    }

    public static class SplashingType implements FanProcessingType {
        @Override
        public boolean isValidAt(Level level, BlockPos pos) {
            return false;
        }
    }
}
