/*
 * Thins the steam-jet particles and sounds that a Create steam engine produces in its
 * spawnParticles method. Each Level.addParticle call there goes through ParticleThrottle on the
 * STEAM_JET channel with the steam-jet config. Each BoilerData.queueSoundOnSide call runs only
 * when the block's center lies within that config's sound distance of the camera. A rejected call
 * is skipped outright, and the rest of the method runs unchanged.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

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
import org.quatelor.stellarcreateoptimization.client.ParticleThrottle;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

@Mixin(value = SteamEngineBlockEntity.class, remap = false)
public abstract class SteamEngineBlockEntityClientMixin {
    /**
     * Passed unchanged as the last argument of the ParticleThrottle.allow call below.
     */
    @Unique
    private static final long STELLAR_STEAM_RETENTION_SALT = -6884282663029611473L;

    /**
     * require = 0 lets loading continue if no matching call is found, and allow = 1 caps matches
     * at one. The target needs remap = true because Level is a Minecraft class while this mixin is
     * not remapped.
     */
    @WrapOperation(
        method = "spawnParticles",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V",
            remap = true
        ),
        require = 0,
        allow = 1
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
        // Levels that are not a ClientLevel skip the throttle and always spawn, because allow is
        // evaluated only after the instanceof test succeeds.
        if (
            !(level instanceof ClientLevel clientLevel) ||
                ParticleThrottle.allow(
                    clientLevel,
                    ParticleThrottle.Channel.STEAM_JET,
                    x,
                    y,
                    z,
                    StellarClientConfig.steamJetParticles(),
                    STELLAR_STEAM_RETENTION_SALT
                )
        ) {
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
        allow = 1
    )
    private void stellar$cullDistantSteamJetSound(
        BoilerData boiler,
        BlockPos pos,
        Direction direction,
        Operation<Void> original
    ) {
        // Distance is measured from the block's center, so a pos of (10, 64, -3) is tested at
        // (10.5, 64.5, -2.5).
        Vec3 center = Vec3.atCenterOf(pos);
        if (
            ParticleThrottle.isWithinCameraDistance(
                center.x,
                center.y,
                center.z,
                StellarClientConfig.steamJetParticles().soundDistance()
            )
        ) {
            original.call(boiler, pos, direction);
        }
    }
}
