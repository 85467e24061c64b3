package org.quatelor.stellarcreateoptimization.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.kinetics.PropagationBatchContext;

/**
 * Optimizes {@link RotationPropagator}:
 *
 * <ul>
 *   <li>{@code handleAdded} / {@code handleRemoved}: run inside a {@link PropagationBatchContext.Scope}.</li>
 *   <li>{@code getPotentialNeighbourLocations}: deduplicates the returned locations.</li>
 *   <li>{@code getConnectedNeighbours}: deduplicates the result and memoizes it via {@link PropagationBatchContext}.</li>
 *   <li>{@code getRotationSpeedModifier}: memoizes the result per (from, to) pair via
 *       {@link PropagationBatchContext}.</li>
 *   <li>{@code propagateNewSource} / {@code propagateMissingSource}: lets {@link PropagationBatchContext}
 *       defer {@link KineticBlockEntity#sendData} calls.</li>
 * </ul>
 */
@Mixin(value = RotationPropagator.class, priority = 500, remap = false)
public abstract class RotationPropagatorMixin {
    @WrapMethod(method = "handleAdded", require = 1)
    private static void stellar$batchHandleAdded(Level level, BlockPos pos, KineticBlockEntity added,
            Operation<Void> original) {
        try (var ignored = PropagationBatchContext.enter()) {
            original.call(level, pos, added);
        }
    }

    @WrapMethod(method = "handleRemoved", require = 1)
    private static void stellar$batchHandleRemoved(Level level, BlockPos pos, KineticBlockEntity removed,
            Operation<Void> original) {
        try (var ignored = PropagationBatchContext.enter()) {
            original.call(level, pos, removed);
        }
    }

    @ModifyReturnValue(method = "getPotentialNeighbourLocations", at = @At("RETURN"))
    private static List<BlockPos> stellar$deduplicatePotentialNeighbours(List<BlockPos> original) {
        if (original.size() < 2) {
            return original;
        }
        LongOpenHashSet seen = new LongOpenHashSet(original.size());
        ArrayList<BlockPos> unique = null;
        for (int i = 0; i < original.size(); i++) {
            BlockPos position = original.get(i);
            if (seen.add(position.asLong())) {
                if (unique != null) {
                    unique.add(position);
                }
            } else if (unique == null) {
                unique = new ArrayList<>(original.size() - 1);
                unique.addAll(original.subList(0, i));
            }
        }
        return unique == null ? original : unique;
    }

    @Inject(method = "getConnectedNeighbours", at = @At("HEAD"), cancellable = true)
    private static void stellar$useCachedNeighbours(KineticBlockEntity blockEntity,
            CallbackInfoReturnable<List<KineticBlockEntity>> cir) {
        List<KineticBlockEntity> cached = PropagationBatchContext.getCachedNeighbours(blockEntity);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @ModifyReturnValue(method = "getConnectedNeighbours", at = @At("RETURN"))
    private static List<KineticBlockEntity> stellar$cacheAndDeduplicateConnectedNeighbours(
            List<KineticBlockEntity> original,
            KineticBlockEntity blockEntity) {
        if (original.size() > 1) {
            Set<KineticBlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            ArrayList<KineticBlockEntity> unique = null;
            for (int i = 0; i < original.size(); i++) {
                KineticBlockEntity neighbour = original.get(i);
                if (seen.add(neighbour)) {
                    if (unique != null) {
                        unique.add(neighbour);
                    }
                } else if (unique == null) {
                    unique = new ArrayList<>(original.size() - 1);
                    unique.addAll(original.subList(0, i));
                }
            }
            if (unique != null) {
                original = unique;
            }
        }
        PropagationBatchContext.cacheNeighbours(blockEntity, original);
        return original;
    }

    @Inject(method = "getRotationSpeedModifier", at = @At("HEAD"), cancellable = true)
    private static void stellar$useCachedGearModifier(KineticBlockEntity from, KineticBlockEntity to,
            CallbackInfoReturnable<Float> cir) {
        Float cached = PropagationBatchContext.getCachedGearModifier(from, to);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @ModifyReturnValue(method = "getRotationSpeedModifier", at = @At("RETURN"))
    private static float stellar$cacheGearModifier(float modifier, KineticBlockEntity from, KineticBlockEntity to) {
        PropagationBatchContext.cacheGearModifier(from, to, modifier);
        return modifier;
    }

    @WrapOperation(
            method = "propagateNewSource",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;sendData()V"
            ),
            require = 3,
            allow = 3
    )
    private static void stellar$deferNewSourceSendData(KineticBlockEntity blockEntity, Operation<Void> original) {
        if (!PropagationBatchContext.deferSendData(blockEntity)) {
            original.call(blockEntity);
        }
    }

    @WrapOperation(
            method = "propagateMissingSource",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;sendData()V"
            ),
            require = 1,
            allow = 1
    )
    private static void stellar$deferMissingSourceSendData(KineticBlockEntity blockEntity, Operation<Void> original) {
        if (!PropagationBatchContext.deferSendData(blockEntity)) {
            original.call(blockEntity);
        }
    }
}
