/*
 * Adds per-batch caches and deduplication to Create's rotation propagation. handleAdded and
 * handleRemoved each run inside a PropagationBatchContext scope. Within it, getConnectedNeighbours
 * results and getRotationSpeedModifier values are served from and stored into the context, and
 * sendData calls in propagateNewSource and propagateMissingSource are offered to the context for
 * deferral. Neighbour position lists and connected neighbour lists are deduplicated in order, and
 * the scan is skipped for block entity and block class pairs known to have no duplicates.
 */
package org.quatelor.stellarcreateoptimization.mixin.kinetic;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.BracketedKineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.kinetics.simpleRelays.SimpleKineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.encased.EncasedCogwheelBlock;
import com.simibubi.create.content.kinetics.simpleRelays.encased.EncasedShaftBlock;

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
 * 在 Create 的齿轮传动传播方法上叠加瞬时缓存。
 *
 * <p>缓存仅在一次传播范围内有效。
 * 所有条目在 {@link PropagationBatchContext} 上下文关闭后均会失效。</p>
 */
@Mixin(value = RotationPropagator.class, priority = 500)
public abstract class RotationPropagatorMixin {
    // 整个 handleAdded 调用在同一个传播批次上下文中执行。
    @WrapMethod(method = "handleAdded(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;)V",
        require = 1, remap = false)
    private static void stellar$batchHandleAdded(Level level, BlockPos pos, KineticBlockEntity added,
            Operation<Void> original) {
        // try-with-resources closes the scope even when Create's handler throws.
        try (PropagationBatchContext.Scope ignored = PropagationBatchContext.enter()) {
            original.call(level, pos, added);
        }
    }

    // 整个 handleRemoved 调用在同一个传播批次上下文中执行。
    @WrapMethod(method = "handleRemoved(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;)V",
        require = 1, remap = false)
    private static void stellar$batchHandleRemoved(Level level, BlockPos pos, KineticBlockEntity removed,
            Operation<Void> original) {
        try (PropagationBatchContext.Scope ignored = PropagationBatchContext.enter()) {
            original.call(level, pos, removed);
        }
    }

    /**
     * 去除重复的相邻坐标并保持原有顺序；没有重复时返回原列表。
     */
    @ModifyReturnValue(method = "getPotentialNeighbourLocations(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;)Ljava/util/List;",
            at = @At("RETURN"), remap = false)
    private static List<BlockPos> stellar$deduplicatePotentialNeighbours(List<BlockPos> original, KineticBlockEntity blockEntity) {
        // A list with fewer than two entries cannot hold duplicates, and the known-unique pairs
        // skip the scan entirely.
        if (original.size() < 2 || hasKnownUniquePropagationLocations(blockEntity)) {
            return original;
        }
        // Positions are compared by asLong, so two BlockPos objects with the same coordinates
        // count as one.
        LongOpenHashSet seen = new LongOpenHashSet(original.size());
        // Stays null until the first duplicate, so a list without duplicates is returned as-is
        // with no copy.
        ArrayList<BlockPos> unique = null;
        for (int i = 0; i < original.size(); i++) {
            BlockPos position = original.get(i);
            if (seen.add(position.asLong())) {
                if (unique != null) {
                    unique.add(position);
                }
            } else if (unique == null) {
                // On the first duplicate, everything before it is copied at once; at least one
                // entry is dropped, hence the capacity of size minus one. For [A, B, A, C], i = 2
                // copies [A, B] and skips A, then i = 3 appends C, giving [A, B, C].
                unique = new ArrayList<>(original.size() - 1);
                unique.addAll(original.subList(0, i));
            }
        }
        return unique == null ? original : unique;
    }

    @Inject(method = "getConnectedNeighbours(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;)Ljava/util/List;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void stellar$useCachedNeighbours(KineticBlockEntity blockEntity,
                                                    CallbackInfoReturnable<List<KineticBlockEntity>> cir) {
        // A null result is a cache miss and lets Create compute the neighbours; a hit cancels the
        // method and returns the cached list.
        List<KineticBlockEntity> cached = PropagationBatchContext.getCachedNeighbours(blockEntity);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    /**
     * 按引用去除重复的相邻方块实体并保持原有顺序，然后将结果缓存到当前传播批次。
     */
    @ModifyReturnValue(method = "getConnectedNeighbours(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;)Ljava/util/List;",
            at = @At("RETURN"), remap = false)
    private static List<KineticBlockEntity> stellar$cacheAndDeduplicateConnectedNeighbours(List<KineticBlockEntity> original,
                                                                                         KineticBlockEntity blockEntity) {
        if (original.size() > 1 && !hasKnownUniquePropagationLocations(blockEntity)) {
            // The identity set counts an entity as a duplicate only when the very same object
            // appears twice, regardless of equals.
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
        // The list is cached whether or not deduplication ran, so later calls for the same entity
        // in this batch can be served by the HEAD hook above.
        PropagationBatchContext.cacheNeighbours(blockEntity, original);
        return original;
    }

    // 这些方块实体与方块的精确组合不会产生重复的相邻位置，可跳过去重。
    private static boolean hasKnownUniquePropagationLocations(KineticBlockEntity blockEntity) {
        // Class comparison is exact, so subclasses of these block entities or blocks still go
        // through deduplication.
        Class<?> beClass = blockEntity.getClass();
        Class<?> blockClass = blockEntity.getBlockState().getBlock().getClass();
        if (beClass == BracketedKineticBlockEntity.class) {
            return blockClass == CogWheelBlock.class || blockClass == ShaftBlock.class;
        }
        if (beClass == SimpleKineticBlockEntity.class) {
            return blockClass == EncasedCogwheelBlock.class;
        }
        if (beClass == KineticBlockEntity.class) {
            return blockClass == EncasedShaftBlock.class;
        }
        return false;
    }

    @Inject(method = "getRotationSpeedModifier(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;)F",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void stellar$useCachedGearModifier(KineticBlockEntity from, KineticBlockEntity to,
                                                      CallbackInfoReturnable<Float> cir) {
        // A null Float means no cached value for this from and to pair, so Create computes it and
        // the RETURN hook below stores it.
        Float cached = PropagationBatchContext.getCachedGearModifier(from, to);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @ModifyReturnValue(method = "getRotationSpeedModifier(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;)F",
            at = @At("RETURN"), remap = false)
    private static float stellar$cacheGearModifier(float modifier, KineticBlockEntity from, KineticBlockEntity to) {
        // The modifier is returned unchanged; only the batch cache is written.
        PropagationBatchContext.cacheGearModifier(from, to, modifier);
        return modifier;
    }

    /**
     * 传播批次内的 sendData 调用交给 {@link PropagationBatchContext} 推迟；
     * 无法推迟时照常立即发送。
     */
    @WrapOperation(method = "propagateNewSource(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;)V",
        at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;sendData()V", remap = false),
            remap = false, require = 3, allow = 3)
    private static void stellar$deferNewSourceSendData(KineticBlockEntity blockEntity, Operation<Void> original) {
        // require and allow of 3 make the mixin fail to apply unless exactly three sendData calls
        // in propagateNewSource are wrapped.
        if (!PropagationBatchContext.deferSendData(blockEntity)) {
            original.call(blockEntity);
        }
    }

    /**
     * Same deferral for the single sendData call in propagateMissingSource; require and allow of 1
     * make the mixin fail to apply if that call count differs.
     */
    @WrapOperation(method = "propagateMissingSource(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;)V",
        at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;sendData()V", remap = false),
            remap = false, require = 1, allow = 1)
    private static void stellar$deferMissingSourceSendData(KineticBlockEntity blockEntity, Operation<Void> original) {
        if (!PropagationBatchContext.deferSendData(blockEntity)) {
            original.call(blockEntity);
        }
    }

}
