/*
 * Lets tracked block-break dust skip block collision, and reports each such particle's removal. In
 * Particle.move the read of hasPhysics is replaced by a computed value. The value is false for
 * particles that implement DestroyParticleAccess, belong to the limiter's current generation, and
 * have both block-break effects and collision skipping enabled. On remove, those particles release
 * themselves back to the limiter.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.particle;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.particle.BlockBreakEffectLimiter;
import org.quatelor.stellarcreateoptimization.client.particle.DestroyParticleAccess;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

@Mixin(Particle.class)
public abstract class ParticleDestroyCollisionMixin {

    @ModifyExpressionValue(method = "move(DDD)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/particle/Particle;hasPhysics:Z"),
            require = 1, allow = 1)
    private boolean stellar$skipDustCollision(boolean hasPhysics) {
        // Particles without the access interface keep their own hasPhysics value.
        if (!(this instanceof DestroyParticleAccess access)) return hasPhysics;

        // Example: a particle from the current generation with effects enabled and skipCollision
        // on yields false, so move treats it as having no physics. If any of the three checks
        // fails, the original hasPhysics is returned unchanged.
        return !(BlockBreakEffectLimiter.isCurrentGeneration(access.stellar$destroyGeneration())
                && StellarClientConfig.blockBreakEffects().enabled()
                && StellarClientConfig.blockBreakEffects().skipCollision())
                && hasPhysics;
    }

    @Inject(method = "remove()V", at = @At("HEAD"), require = 1)
    private void stellar$releaseDust(CallbackInfo ci) {
        // Runs at the head of remove so that every implementing particle reports back before
        // vanilla removal logic continues.
        if (this instanceof DestroyParticleAccess access) access.stellar$releaseDestroyParticle();
    }
}
