// Stand-in for Create's AllFanProcessingTypes (com.simibubi.create.content.kinetics.fan.processing): the four built-in types (never valid here).
package com.simibubi.create.content.kinetics.fan.processing;

public class AllFanProcessingTypes {
    public static final FanProcessingType BLASTING = (level, pos) -> false;
    public static final FanProcessingType HAUNTING = (level, pos) -> false;
    public static final FanProcessingType SMOKING = (level, pos) -> false;
    public static final FanProcessingType SPLASHING = (level, pos) -> false;
}