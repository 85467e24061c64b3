// Stand-in for Create's LargeWaterWheelBlock (com.simibubi.create.content.kinetics.waterwheel): the axis property (inherited).
package com.simibubi.create.content.kinetics.waterwheel;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;

public class LargeWaterWheelBlock extends RotatedPillarKineticBlock {
}
