// Stand-in for Create's BeltSlope (com.simibubi.create.content.kinetics.belt): the slope values.
package com.simibubi.create.content.kinetics.belt;

public enum BeltSlope {
    HORIZONTAL, UPWARD, DOWNWARD, VERTICAL, SIDEWAYS
}
