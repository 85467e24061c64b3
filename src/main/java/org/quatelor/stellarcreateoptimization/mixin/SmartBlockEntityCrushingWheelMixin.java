package org.quatelor.stellarcreateoptimization.mixin;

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

/**
 * Avoids dispatching the fixed-size, no-op-only behaviour collections installed
 * by Create's crushing-wheel blocks on the server. The check is an exact class + size + exact
 * behaviour-class test; if behaviours are attached or removed later the size
 * changes and normal dispatch resumes.
 */
@Mixin(SmartBlockEntity.class)
public abstract class SmartBlockEntityCrushingWheelMixin {
    @Shadow(remap = false)
    @Final
    private Map<BehaviourType<?>, BlockEntityBehaviour> behaviours;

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
        if (!(blockEntity.getLevel() instanceof ServerLevel)
            || !stellar$hasOnlyStockNoOpBehaviour(blockEntity)) {
            original.call(blockEntity, action);
        }
    }

    @Unique
    private boolean stellar$hasOnlyStockNoOpBehaviour(SmartBlockEntity blockEntity) {
        if (behaviours.size() != 1) return false;
        if (blockEntity.getClass() == CrushingWheelControllerBlockEntity.class) {
            BlockEntityBehaviour behaviour = behaviours.get(DirectBeltInputBehaviour.TYPE);
            return behaviour != null && behaviour.getClass() == DirectBeltInputBehaviour.class;
        }
        if (blockEntity.getClass() == CrushingWheelBlockEntity.class) {
            BlockEntityBehaviour behaviour = behaviours.get(AdvancementBehaviour.TYPE);
            return behaviour != null && behaviour.getClass() == AdvancementBehaviour.class;
        }
        return false;
    }
}
