// Stand-in for Create's BeltPart (com.simibubi.create.content.kinetics.belt): the segment parts.
package com.simibubi.create.content.kinetics.belt;

public enum BeltPart {
    START, MIDDLE, END, PULLEY
}
