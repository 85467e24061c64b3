/*
 * Wraps the behaviour loop inside SmartBlockEntity.tick so that, on the server, a crushing wheel
 * or crushing wheel controller whose single behaviour is its stock one skips that loop. The check
 * compares exact classes, so subclasses of either entity or behaviour keep the normal loop, as do
 * client-side levels and entities with more or fewer behaviours.
 */
package org.quatelor.stellarcreateoptimization.mixin.crushingwheel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.belt.behaviour.DirectBeltInputBehaviour;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlockEntity;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlockEntity;
import com.simibubi.create.foundation.advancement.AdvancementBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SmartBlockEntity.class)
public abstract class SmartBlockEntityCrushingWheelMixin {

    /**
     * require and allow of 1 make applying fail unless exactly one forEachBehaviour call inside
     * tick is matched.
     */
    @WrapOperation(
            method = "tick()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/foundation/blockEntity/SmartBlockEntity;forEachBehaviour(Ljava/util/function/Consumer;)V",
                    remap = false
            ),
            remap = false,
            require = 1,
            allow = 1
    )
    private void stellar$skipStockNoOpCrushingWheelBehaviourTick(
            SmartBlockEntity blockEntity,
            Consumer<BlockEntityBehaviour> action,
            Operation<Void> original
    ) {
        // Skipping drops only the forEachBehaviour call; the rest of tick still runs.
        if (!(blockEntity.getLevel() instanceof ServerLevel) || !stellar$hasOnlyStockNoOpBehaviour(blockEntity)) {
            original.call(blockEntity, action);
        }
    }

    // True when the entity is an unmodified crushing wheel (or controller) holding only its single stock behaviour
    @Unique
    private boolean stellar$hasOnlyStockNoOpBehaviour(SmartBlockEntity blockEntity) {
        if (this.behaviours.size() != 1) {
            return false;
        }

        // For the controller, the one entry must be keyed by the DirectBeltInputBehaviour type and
        // be exactly that class; for the wheel, the AdvancementBehaviour type and class.
        if (blockEntity.getClass() == CrushingWheelControllerBlockEntity.class) {
            BlockEntityBehaviour behaviour = this.behaviours.get(DirectBeltInputBehaviour.TYPE);
            return behaviour != null && behaviour.getClass() == DirectBeltInputBehaviour.class;
        }

        if (blockEntity.getClass() == CrushingWheelBlockEntity.class) {
            BlockEntityBehaviour behaviour = this.behaviours.get(AdvancementBehaviour.TYPE);
            return behaviour != null && behaviour.getClass() == AdvancementBehaviour.class;
        }

        return false;
    }

    /**
     * Shadow of the entity's behaviour map, read by type key in the check above.
     */
    @Shadow(remap = false)
    @Final
    private Map<BehaviourType<?>, BlockEntityBehaviour> behaviours;
}
