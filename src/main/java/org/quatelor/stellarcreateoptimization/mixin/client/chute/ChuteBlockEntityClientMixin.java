/*
 * Diverts the particle that Create's chute block entity spawns while reading its data, so that on
 * the client, item particles go into a queue in ChuteParticleClientState and are not spawned at
 * once. All other particles, and any level that is not a ClientLevel, go through the original
 * Level.addParticle call unchanged.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.chute;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteParticleClientState;

@Mixin(ChuteBlockEntity.class)
public abstract class ChuteBlockEntityClientMixin {

    /**
     * Setting require and allow to 1 makes Mixin fail unless this wrap matches exactly one
     * addParticle call inside read.
     */
    @WrapOperation(
        method = "read",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V",
            remap = true
        ),
        remap = false,
        require = 1,
        allow = 1
    )
    private void stellar$queueItemTransitionParticle(Level level, ParticleOptions particle, double x, double y, double z, double velocityX, double velocityY, double velocityZ, Operation<Void> original) {
        // The cast through Object lets the mixin instance be treated as the chute it is applied
        // to.
        ChuteBlockEntity chute = (ChuteBlockEntity) (Object) this;
        // The exact-class test keeps chute subclasses on the original path. Returning after
        // queueing skips the immediate spawn, so the particle appears only through the queue.
        if (chute.getClass() == ChuteBlockEntity.class && level instanceof ClientLevel clientLevel && particle instanceof ItemParticleOption) {
            ChuteParticleClientState.queue(clientLevel, particle, x, y, z, velocityX, velocityY, velocityZ);
            return;
        }
        original.call(level, particle, x, y, z, velocityX, velocityY, velocityZ);
    }
}
