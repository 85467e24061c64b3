/*
 * Thins out steam engine steam-jet effects on the client. Inside spawnParticles, each addParticle
 * call is routed through ParticleThrottle with the steam jet config and a fixed salt. Each boiler
 * sound queue call is dropped when the anchor block's centre is beyond the configured sound
 * distance from the camera. Both wraps use require = 0, so if spawnParticles or its call sites
 * change, the game still loads and the effects keep their unmodified behaviour.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.steamengine;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.fluids.tank.BoilerData;
import com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlockEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.particle.ParticleThrottle;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

@Mixin(value = SteamEngineBlockEntity.class, remap = false)
public abstract class SteamEngineBlockEntityClientMixin {
    @Unique
    private static final long STELLAR$STEAM_RETENTION_SALT = -6884282663029611473L;

    /**
     * allow = 1 rejects the mixin if more than one addParticle call matches, so the wrap cannot
     * silently spread to extra particle calls added to the method.
     */
    @WrapOperation(
            method = "spawnParticles",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V",
                    remap = true
            ),
            require = 0,
            allow = 1,
            remap = false
    )
    private void stellar$throttleSteamJetParticle(
            Level level,
            ParticleOptions particle,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            Operation<Void> original
    ) {
        // Particles on a non-client level always pass through. On a client level they spawn only
        // when the throttle allows that position under the current steam jet settings.
        if (!(level instanceof ClientLevel clientLevel)
                || ParticleThrottle.allow(
                clientLevel,
                ParticleThrottle.Channel.STEAM_JET,
                x,
                y,
                z,
                StellarClientConfig.steamJetParticles(),
                STELLAR$STEAM_RETENTION_SALT
        )) {
            original.call(level, particle, x, y, z, velocityX, velocityY, velocityZ);
        }
    }

    @WrapOperation(
            method = "spawnParticles",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/fluids/tank/BoilerData;queueSoundOnSide(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)V"
            ),
            require = 0,
            allow = 1,
            remap = false
    )
    private void stellar$cullDistantSteamJetSound(
            BoilerData boiler,
            BlockPos anchor,
            Direction facing,
            Operation<Void> original
    ) {
        // The distance check uses the block centre: anchor (10, 64, -3) gives (10.5, 64.5, -2.5).
        // When it is out of range the sound is dropped, not deferred.
        Vec3 center = Vec3.atCenterOf(anchor);
        if (ParticleThrottle.isWithinCameraDistance(
                center.x,
                center.y,
                center.z,
                StellarClientConfig.steamJetParticles().soundDistance()
        )) {
            original.call(boiler, anchor, facing);
        }
    }
}
