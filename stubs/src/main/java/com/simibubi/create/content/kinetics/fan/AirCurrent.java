// Stand-in for Create's AirCurrent (com.simibubi.create.content.kinetics.fan): the fields a built current holds; rebuild here only copies the source's reach and direction.
package com.simibubi.create.content.kinetics.fan;

import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class AirCurrent {
    public final IAirCurrentSource source;
    public AABB bounds = new AABB(0, 0, 0, 0, 0, 0);
    public List<Object> segments = new ArrayList<>();
    public Direction direction;
    public boolean pushing;
    public float maxDistance;

    public AirCurrent(IAirCurrentSource source) {
        this.source = source;
    }

    public void rebuild() {
        direction = source.getAirFlowDirection();
        pushing = direction != null && direction == source.getAirflowOriginSide();
        maxDistance = source.getMaxDistance();
    }

    public FanProcessingType getTypeAt(float offset) {
        return null;
    }

    // Spawns the air-flow particle on the client and pushes entities; nothing outside the game.
    public void tick() {
    }
}