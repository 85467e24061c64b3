// Stand-in for Create's PoweredShaftBlock (com.simibubi.create.content.kinetics.steamEngine): block identity only.
package com.simibubi.create.content.kinetics.steamEngine;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;

public class PoweredShaftBlock extends RotatedPillarKineticBlock {
}
