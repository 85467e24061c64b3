package org.quatelor.stellarcreateoptimization.mixin.client.particle;

import com.google.common.collect.EvictingQueue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Queue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.particle.BlockBreakEffectLimiter;
import org.quatelor.stellarcreateoptimization.client.particle.DestroyParticleAccess;

@Mixin(ParticleEngine.class)
public abstract class ParticleEngineDestroyLimiterMixin {
    @Shadow
    protected ClientLevel level;

    /**
     * Budgets only vanilla's dust, spawned while destroy walks the block's shape. Blocks whose
     * client extension adds custom destroy effects return before this call and keep their path.
     */
    @WrapOperation(method = "destroy",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/shapes/VoxelShape;forAllBoxes(Lnet/minecraft/world/phys/shapes/Shapes$DoubleLineConsumer;)V"))
    private void stellar$limitDestroyBurst(VoxelShape shape, Shapes.DoubleLineConsumer action, Operation<Void> original,
                                           @Local(argsOnly = true) BlockPos pos) {
        if (!BlockBreakEffectLimiter.beginSpawn(this.level, pos)) {
            return;
        }
        try {
            original.call(shape, action);
        } finally {
            BlockBreakEffectLimiter.endSpawn();
        }
    }

    /**
     * Each dust particle of an admitted burst is counted and tagged with the limiter's generation,
     * or dropped once the tick's or the live budget is spent.
     */
    @Inject(method = "add(Lnet/minecraft/client/particle/Particle;)V", at = @At("HEAD"), cancellable = true)
    private void stellar$admitDestroyDust(Particle particle, CallbackInfo ci) {
        if (!BlockBreakEffectLimiter.isSpawning() || !(particle instanceof DestroyParticleAccess access)) {
            return;
        }
        if (BlockBreakEffectLimiter.allowParticle()) {
            access.stellar$trackDestroyParticle(BlockBreakEffectLimiter.noteAdmitted());
        } else {
            ci.cancel();
        }
    }

    /**
     * A full EvictingQueue drops its oldest particle without calling remove(), so tracked dust
     * leaving that way is released here.
     */
    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE", target = "Ljava/util/Queue;add(Ljava/lang/Object;)Z"))
    private boolean stellar$releaseEvictedDust(Queue<Particle> queue, Object particle, Operation<Boolean> original) {
        if (queue instanceof EvictingQueue<Particle> evicting && evicting.remainingCapacity() == 0
                && evicting.peek() instanceof DestroyParticleAccess access) {
            access.stellar$releaseDestroyParticle();
        }
        return original.call(queue, particle);
    }
}
