/*
 * Filters the block-break sound that LevelRenderer.levelEvent plays through
 * ClientLevel.playLocalSound. For the destroy-block event, the event's data is turned back into a
 * block state. BlockBreakSoundLimiter then decides from the level, position and state whether the
 * sound plays, and a refused sound is simply not played. Only the sound call is wrapped; the rest
 * of levelEvent runs as before.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.particle;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.particle.BlockBreakSoundLimiter;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererBlockBreakSoundMixin {
    /**
     * Level event of a destroyed block; its data is the broken state's id.
     */
    @Unique
    private static final int STELLAR$DESTROY_BLOCK_EVENT = 2001;

    /**
     * Every other level event's sounds keep the original call.
     */
    @WrapOperation(method = "levelEvent",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/multiplayer/ClientLevel;playLocalSound(Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V"))
    private void stellar$limitBlockBreakSound(ClientLevel level, BlockPos pos, SoundEvent sound, SoundSource source,
                                              float volume, float pitch, boolean distanceDelay, Operation<Void> original,
                                              @Local(argsOnly = true, ordinal = 0) int type,
                                              @Local(argsOnly = true, ordinal = 1) int data) {
        // The type test comes first, so for any other event the limiter is never asked and
        // Block.stateById is never run on data that is not a state id.
        if (type != STELLAR$DESTROY_BLOCK_EVENT || BlockBreakSoundLimiter.allow(level, pos, Block.stateById(data))) {
            // Allowed sounds play with the original volume, pitch and distance delay.
            original.call(level, pos, sound, source, volume, pitch, distanceDelay);
        }
    }
}
