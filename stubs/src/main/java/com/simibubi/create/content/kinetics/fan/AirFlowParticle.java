// Stand-in for Create's AirFlowParticle (com.simibubi.create.content.kinetics.fan): the members the client mixin names; no behaviour.
package com.simibubi.create.content.kinetics.fan;

import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SimpleAnimatedParticle;
import net.minecraft.client.particle.SpriteSet;

public class AirFlowParticle extends SimpleAnimatedParticle {
    protected AirFlowParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z, sprites, 0.0F);
    }

    @Override
    public void tick() {
        super.tick();
    }

    /**
     * Always null here; Create looks the type up in the fan's air current by distance.
     */
    private FanProcessingType getType(double distance) {
        return null;
    }

    @Override
    public int getLightColor(float partialTick) {
        return 0;
    }
}
