package org.quatelor.stellarcreateoptimization.mixin;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.behaviour.DirectBeltInputBehaviour;
import com.simibubi.create.content.kinetics.belt.behaviour.TransportedItemStackHandlerBehaviour;
import com.simibubi.create.content.kinetics.millstone.MillstoneBlockEntity;
import com.simibubi.create.foundation.advancement.AdvancementBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryTrackerBehaviour;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.behavior.SmartBehaviourSnapshotAccess;

/**
 * Replaces the {@code forEachBehaviour} call in {@link SmartBlockEntity#tick()}
 * with a tight loop over a cached {@link BlockEntityBehaviour}{@code []} snapshot. The snapshot is rebuilt after
 * construction, before behaviour initialization and reads, on attach/remove, and whenever its size no longer
 * matches the behaviour map.
 */
@Mixin(SmartBlockEntity.class)
public abstract class SmartBlockEntityBehaviourMixin implements SmartBehaviourSnapshotAccess {
    @Shadow(remap = false) @Final private Map<BehaviourType<?>, BlockEntityBehaviour> behaviours;
    @Shadow(remap = false) private boolean initialized;

    @Unique
    private BlockEntityBehaviour[] stellar$behaviourSnapshot = new BlockEntityBehaviour[0];
    @Unique
    private boolean stellar$hasFilteringBehaviour;
    @Unique
    private boolean stellar$hasOnlyStockBeltBehaviours;
    @Unique
    private boolean stellar$hasOnlyStockMillstoneBehaviours;

    @Inject(
            method = "<init>(Lnet/minecraft/world/level/block/entity/BlockEntityType;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V",
            at = @At("RETURN"),
            require = 1,
            remap = false
    )
    private void stellar$snapshotInitialBehaviours(BlockEntityType<?> type, BlockPos pos, BlockState state,
            CallbackInfo ci) {
        stellar$rebuildBehaviourSnapshot();
    }

    @Inject(
            method = "initialize()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/foundation/blockEntity/SmartBlockEntity;forEachBehaviour(Ljava/util/function/Consumer;)V",
                    shift = At.Shift.BEFORE,
                    remap = false
            ),
            require = 1,
            remap = false
    )
    private void stellar$snapshotEventBehaviours(CallbackInfo ci) {
        stellar$rebuildBehaviourSnapshot();
    }

    @Inject(
            method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/foundation/blockEntity/SmartBlockEntity;forEachBehaviour(Ljava/util/function/Consumer;)V",
                    shift = At.Shift.BEFORE,
                    remap = false
            ),
            require = 1,
            remap = false
    )
    private void stellar$snapshotDeferredBehaviours(CompoundTag tag, HolderLookup.Provider registries,
            boolean clientPacket, CallbackInfo ci) {
        stellar$rebuildBehaviourSnapshot();
    }

    @Inject(
            method = "attachBehaviourLate(Lcom/simibubi/create/foundation/blockEntity/behaviour/BlockEntityBehaviour;)V",
            at = @At("RETURN"),
            require = 1,
            remap = false
    )
    private void stellar$snapshotLateAttachment(BlockEntityBehaviour behaviour, CallbackInfo ci) {
        stellar$rebuildBehaviourSnapshot();
    }

    @Inject(
            method = "removeBehaviour(Lcom/simibubi/create/foundation/blockEntity/behaviour/BehaviourType;)V",
            at = @At("RETURN"),
            require = 1,
            remap = false
    )
    private void stellar$snapshotRemoval(BehaviourType<?> type, CallbackInfo ci) {
        stellar$rebuildBehaviourSnapshot();
    }

    @Redirect(
            method = "tick()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/foundation/blockEntity/SmartBlockEntity;forEachBehaviour(Ljava/util/function/Consumer;)V",
                    remap = false
            ),
            require = 1,
            remap = false
    )
    private void stellar$tickBehaviourArray(SmartBlockEntity blockEntity, Consumer<BlockEntityBehaviour> ignoredAction) {
        // Millstones carrying only their stock behaviours skip behaviour ticking entirely.
        if (stellar$hasOnlyStockMillstoneBehaviours) {
            return;
        }
        BlockEntityBehaviour[] snapshot = stellar$behaviourSnapshot;
        if (snapshot.length != behaviours.size()) {
            stellar$rebuildBehaviourSnapshot();
            snapshot = stellar$behaviourSnapshot;
        }
        for (int index = 0; index < snapshot.length; index++) {
            snapshot[index].tick();
        }
    }

    @Override
    public boolean stellar$hasFilteringBehaviour() {
        return stellar$hasFilteringBehaviour;
    }

    @Override
    public boolean stellar$hasOnlyStockBeltBehaviours() {
        return stellar$hasOnlyStockBeltBehaviours;
    }

    @Override
    public boolean stellar$canSkipStockBeltSmartTick() {
        return initialized && stellar$hasOnlyStockBeltBehaviours;
    }

    @Unique
    private void stellar$rebuildBehaviourSnapshot() {
        var snapshot = behaviours.values().toArray(new BlockEntityBehaviour[behaviours.size()]);
        stellar$behaviourSnapshot = snapshot;

        boolean hasFiltering = false;
        for (int index = 0; index < snapshot.length; index++) {
            if (snapshot[index] instanceof FilteringBehaviour) {
                hasFiltering = true;
                break;
            }
        }

        stellar$hasFilteringBehaviour = hasFiltering;
        var self = (SmartBlockEntity) (Object) this;
        stellar$hasOnlyStockBeltBehaviours = self.getClass() == BeltBlockEntity.class
                && snapshot.length == 3
                && hasExact(snapshot, DirectBeltInputBehaviour.TYPE, DirectBeltInputBehaviour.class)
                && hasExact(snapshot, TransportedItemStackHandlerBehaviour.TYPE, TransportedItemStackHandlerBehaviour.class)
                && hasExact(snapshot, VersionedInventoryTrackerBehaviour.TYPE, VersionedInventoryTrackerBehaviour.class);
        stellar$hasOnlyStockMillstoneBehaviours = self.getClass() == MillstoneBlockEntity.class
                && snapshot.length == 2
                && hasExact(snapshot, DirectBeltInputBehaviour.TYPE, DirectBeltInputBehaviour.class)
                && hasExact(snapshot, AdvancementBehaviour.TYPE, AdvancementBehaviour.class);
    }

    @Unique
    private static boolean hasExact(BlockEntityBehaviour[] snapshot, BehaviourType<?> type,
            Class<? extends BlockEntityBehaviour> expectedClass) {
        for (int index = 0; index < snapshot.length; index++) {
            BlockEntityBehaviour behaviour = snapshot[index];
            if (behaviour.getType() == type) {
                return behaviour.getClass() == expectedClass;
            }
        }
        return false;
    }
}
