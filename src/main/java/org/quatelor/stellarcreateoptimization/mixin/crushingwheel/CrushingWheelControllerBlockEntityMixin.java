/*
 * On a server level, replaces the crushing wheel controller's particle call inside tick with a
 * step that only advances the level's random source, so no particles are built there. On any other
 * level the original spawnParticles runs.
 */
package org.quatelor.stellarcreateoptimization.mixin.crushingwheel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlockEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(CrushingWheelControllerBlockEntity.class)
public abstract class CrushingWheelControllerBlockEntityMixin {
    /**
     * require and allow of 1 make loading fail unless exactly one call site in tick is wrapped.
     */
    @WrapOperation(
            method = "tick()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/crusher/CrushingWheelControllerBlockEntity;spawnParticles(Lnet/minecraft/world/item/ItemStack;)V",
                    remap = false
            ),
            remap = false,
            require = 1,
            allow = 1
    )
    private void stellar$skipServerParticleConstruction(CrushingWheelControllerBlockEntity self, ItemStack itemStack, Operation<Void> original) {
        if (self.getLevel() instanceof ServerLevel serverLevel) {
            // A null or empty stack returns without drawing any random numbers.
            if (itemStack == null || itemStack.isEmpty()) {
                return;
            }

            // Draw the same random values the skipped particles would have used
            RandomSource random = serverLevel.random;
            // Four rounds of three floats, twelve draws per call.
            for (int i = 0; i < 4; i++) {
                random.nextFloat();
                random.nextFloat();
                random.nextFloat();
            }
            return;
        }

        original.call(self, itemStack);
    }
}
