package org.quatelor.stellarcreateoptimization.mixin.client.particle;

import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlockEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.particle.ParticleThrottle;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

@Mixin(value = CrushingWheelControllerBlockEntity.class, remap = false)
public abstract class CrushingWheelControllerParticleClientMixin {
    /**
     * Passed unchanged to every ParticleThrottle.allow call from this mixin; keep it constant.
     */
    @Unique
    private static final long STELLAR$CRUSHING_RETENTION_SALT = 0x3C6EF372FE94F82BL;

    /**
     * One spawnParticles call is a group of four particles, so it is admitted or dropped whole
     * and charged as four against the per-tick budget.
     */
    @Inject(method = "spawnParticles(Lnet/minecraft/world/item/ItemStack;)V", at = @At("HEAD"), cancellable = true)
    private void stellar$throttleCrushingParticles(ItemStack stack, CallbackInfo ci) {
        CrushingWheelControllerBlockEntity controller = (CrushingWheelControllerBlockEntity) (Object) this;
        // Empty stacks spawn nothing and cost nothing; server levels keep the original path.
        if (stack == null || stack.isEmpty() || !(controller.getLevel() instanceof ClientLevel level)) {
            return;
        }
        Vec3 center = Vec3.atCenterOf(controller.getBlockPos());
        if (!ParticleThrottle.allow(level, ParticleThrottle.Channel.CRUSHING_WHEEL, center.x, center.y, center.z,
                StellarClientConfig.crushingWheelParticles(), STELLAR$CRUSHING_RETENTION_SALT, 4)) {
            ci.cancel();
        }
    }
}
