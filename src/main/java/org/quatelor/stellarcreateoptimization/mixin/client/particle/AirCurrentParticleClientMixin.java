package org.quatelor.stellarcreateoptimization.mixin.client.particle;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.fan.AirCurrent;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.fan.FanParticleClientState;

/**
 * The air-flow particles an Encased Fan's current spawns on the client wait in
 * FanParticleClientState until the end of the client tick, which emits at most maxPerTick.
 */
@Mixin(value = AirCurrent.class, remap = false)
public abstract class AirCurrentParticleClientMixin {
    @WrapOperation(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V",
                    remap = true
            ),
            remap = false
    )
    private void stellar$queueFanParticle(Level level, ParticleOptions particle, double x, double y, double z,
                                          double velocityX, double velocityY, double velocityZ,
                                          Operation<Void> original) {
        // Server levels (singleplayer) keep the original call.
        if (level instanceof ClientLevel clientLevel) {
            FanParticleClientState.queue(clientLevel, particle, x, y, z, velocityX, velocityY, velocityZ);
            return;
        }
        original.call(level, particle, x, y, z, velocityX, velocityY, velocityZ);
    }
}
