/*
 * Intercepts the one addParticle call in the chute's read method so that item particles from a
 * plain ChuteBlockEntity on the client are handed to ChuteParticleClientState.queue instead of
 * being spawned at once. Every other case falls through to the wrapped call with its arguments
 * unchanged.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.ChuteParticleClientState;

@Mixin(value = ChuteBlockEntity.class, remap = false)
public abstract class ChuteBlockEntityClientMixin {
	@WrapOperation(
			method = "read",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;"
							+ "DDDDDD)V",
					remap = true
			),
			require = 1,
			allow = 1
	)
	private void stellar$queueItemTransitionParticle(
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
		ChuteBlockEntity chute = (ChuteBlockEntity) (Object) this;
		// Subclasses, non-client levels and non-item particles keep the original addParticle call.
		// The ClientLevel pattern binding matters because queue takes a ClientLevel, not a plain
		// Level.
		if (chute.getClass() != ChuteBlockEntity.class || !(level instanceof ClientLevel clientLevel)
				|| !(particle instanceof ItemParticleOption)) {
			original.call(level, particle, x, y, z, velocityX, velocityY, velocityZ);
			return;
		}

		// The original is not called on this path, so the queued entry is the only trace of the
		// particle.
		ChuteParticleClientState.queue(clientLevel, particle, x, y, z, velocityX, velocityY, velocityZ);
	}
}
