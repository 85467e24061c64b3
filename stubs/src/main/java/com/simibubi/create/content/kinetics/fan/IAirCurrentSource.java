// Stand-in for Create's IAirCurrentSource (com.simibubi.create.content.kinetics.fan): called members only.
package com.simibubi.create.content.kinetics.fan;

import net.minecraft.core.Direction;

public interface IAirCurrentSource {
    AirCurrent getAirCurrent();

    Direction getAirflowOriginSide();

    Direction getAirFlowDirection();

    float getMaxDistance();
}