// Stand-in for Catnip's Iterate (net.createmod.catnip.data): the shared direction arrays.
package net.createmod.catnip.data;

import net.minecraft.core.Direction;

public class Iterate {
    public static final boolean[] trueAndFalse = {true, false};
    public static final Direction[] directions = Direction.values();
}