/*
 * Mixes client behaviour into Create's KineticBlockEntity. Identity-keyed slots hold the shaft
 * render type and rotated model, and separately the cogwheel ones. Each group is cleared when a
 * caller passes a new resource generation, and the shaft slots are also cleared when their source
 * block state changes. On the client, belt ticks are cut short: only the effect handler,
 * preventSpeedUpdate and audio run, either from the head of tick or right after the
 * SmartBlockEntity tick. The platform dispatch for audio in tick is replaced by a direct, gated
 * tickAudio call.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticEffectHandler;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;

import java.util.function.Supplier;

import net.createmod.catnip.platform.services.PlatformHelper;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.behavior.SmartBehaviourSnapshotAccess;
import org.quatelor.stellarcreateoptimization.client.belt.BeltClientTickCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltKineticEffectAccess;
import org.quatelor.stellarcreateoptimization.client.cogwheel.CogwheelRenderCacheAccess;
import org.quatelor.stellarcreateoptimization.client.millstone.MillstoneRenderCacheAccess;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftRenderCacheAccess;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticMachineVboHandleAccess;

/**
 * Adds per-block-entity client caches to every kinetic block entity: shaft and cogwheel render
 * data, machine VBO handles and the millstone LOD decision. The block entity owns them, so the
 * caches are dropped with it.
 */
@Mixin(KineticBlockEntity.class)
public abstract class KineticBlockEntityClientMixin implements KineticMachineVboHandleAccess, ShaftRenderCacheAccess, MillstoneRenderCacheAccess,
        CogwheelRenderCacheAccess {
    /**
     * Shadowed so the belt path can tick the effect handler and write preventSpeedUpdate without
     * running the rest of tick.
     */
    @Shadow(remap = false) protected KineticEffectHandler effects;
    @Shadow(remap = false) public int preventSpeedUpdate;

    /**
     * Stored untyped; this class never reads it and only hands back what the setter stored.
     */
    @Unique private Object stellar$kineticMachineVboHandles;
    /**
     * The block state the shaft cache was last built from. It is compared by reference: each
     * property combination has one shared BlockState instance, so a different instance means a
     * different state.
     */
    @Unique private BlockState stellar$shaftCacheState;
    @Unique private boolean stellar$cachedShaft;
    @Unique private Direction.Axis stellar$cachedShaftAxis;
    @Unique private BlockState stellar$cachedShaftRenderState;
    /**
     * Each cached value is paired with the rendered state it was computed for, and a lookup hits
     * only when the caller passes that same instance.
     */
    @Unique private BlockState stellar$cachedShaftRenderTypeState;
    @Unique private RenderType stellar$cachedShaftRenderType;
    @Unique private BlockState stellar$cachedShaftRotatedModelState;
    @Unique private SuperByteBuffer stellar$cachedShaftRotatedModel;
    /**
     * Starts at Long.MIN_VALUE, so the first lookup with any other generation counts as a change;
     * the slots are still null at that point anyway.
     */
    @Unique private long stellar$shaftResourceGeneration = Long.MIN_VALUE;
    @Unique private BlockState stellar$cachedCogwheelRenderTypeState;
    @Unique private RenderType stellar$cachedCogwheelRenderType;
    @Unique private BlockState stellar$cachedCogwheelRotatedModelState;
    @Unique private SuperByteBuffer stellar$cachedCogwheelRotatedModel;
    @Unique private long stellar$cogwheelResourceGeneration = Long.MIN_VALUE;
    /**
     * Frame of the last millstone LOD decision, paired with the skip flag below; it stays
     * Long.MIN_VALUE until stellar$setMillstoneLodDecision first runs.
     */
    @Unique private long stellar$millstoneLodFrame = Long.MIN_VALUE;
    @Unique private boolean stellar$millstoneLodSkip;

    @Inject(
            method = "<init>(Lnet/minecraft/world/level/block/entity/BlockEntityType;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V",
            at = @At("TAIL"),
            remap = false,
            require = 1
    )
    private void stellar$initializeShaftCache(BlockEntityType<?> type, BlockPos pos, BlockState state, CallbackInfo ci) {
        // Runs the shaft cache update with the construction state. Later, stellar$isCachedShaft
        // repeats it only when getBlockState returns a different instance.
        ShaftRenderOptimization.updateCachedState(this, state);
    }

    @Override
    public float stellar$getOverStressedEffect() {
        // The effect handler keeps the value; its belt client mixin exposes it.
        return ((BeltKineticEffectAccess) this.effects).stellar$getOverStressedEffect();
    }

    @Override
    public Object stellar$getKineticMachineVboHandles() {
        return stellar$kineticMachineVboHandles;
    }

    @Override
    public void stellar$setKineticMachineVboHandles(Object handles) {
        stellar$kineticMachineVboHandles = handles;
    }

    @Override
    public long stellar$getMillstoneLodFrame() {
        return stellar$millstoneLodFrame;
    }

    @Override
    public boolean stellar$getMillstoneLodSkip() {
        return stellar$millstoneLodSkip;
    }

    @Override
    public void stellar$setMillstoneLodDecision(long frame, boolean skip) {
        stellar$millstoneLodFrame = frame;
        stellar$millstoneLodSkip = skip;
    }

    @Override
    public BlockState stellar$getShaftCacheState() {
        return stellar$shaftCacheState;
    }

    @Override
    public boolean stellar$isCachedShaft() {
        // A state replaced in place (a wrenched shaft keeps its block entity) refreshes the cache,
        // so the axis and render state never lag behind the block.
        BlockState current = ((KineticBlockEntity) (Object) this).getBlockState();
        // The reference check is cheap on every call, and it is enough because block states are
        // shared instances.
        if (stellar$shaftCacheState != current) {
            ShaftRenderOptimization.updateCachedState(this, current);
        }
        return stellar$cachedShaft;
    }

    @Override
    public Direction.Axis stellar$getCachedShaftAxis() {
        return stellar$cachedShaftAxis;
    }

    @Override
    public BlockState stellar$getCachedShaftRenderState() {
        return stellar$cachedShaftRenderState;
    }

    @Override
    public void stellar$setShaftRenderCache(
            BlockState sourceState,
            boolean shaft,
            Direction.Axis axis,
            BlockState renderState
    ) {
        // A new source state drops the render-type and model slots, since they were computed for
        // the old state; refreshing with the same state keeps them. Example: a shaft turned from
        // axis X to Z gets a new state instance, both slots clear, and the next getRenderType and
        // getRotatedModel calls miss and recompute.
        if (stellar$shaftCacheState != sourceState) {
            stellar$cachedShaftRenderTypeState = null;
            stellar$cachedShaftRenderType = null;
            stellar$cachedShaftRotatedModelState = null;
            stellar$cachedShaftRotatedModel = null;
        }
        stellar$shaftCacheState = sourceState;
        stellar$cachedShaft = shaft;
        stellar$cachedShaftAxis = axis;
        stellar$cachedShaftRenderState = renderState;
    }

    @Override
    public RenderType stellar$getCachedShaftRenderType(BlockState renderedState, long resourceGeneration) {
        // Validation runs first, so entries from an older resource generation are cleared before
        // the state check can return them.
        stellar$validateShaftResourceGeneration(resourceGeneration);
        // A miss returns null, which the renderer mixin treats as a signal to run the original
        // method. A stored null render type therefore also reads as a miss.
        return stellar$cachedShaftRenderTypeState == renderedState ? stellar$cachedShaftRenderType : null;
    }

    @Override
    public void stellar$setCachedShaftRenderType(
            BlockState renderedState,
            RenderType renderType,
            long resourceGeneration
    ) {
        // Validating in a setter also clears the other shaft slot when the generation has moved.
        // Example: slots were saved at generation 5 and this call passes 6, so the rotated model
        // is dropped, 6 is recorded, and only the new render type is held.
        stellar$validateShaftResourceGeneration(resourceGeneration);
        stellar$cachedShaftRenderTypeState = renderedState;
        stellar$cachedShaftRenderType = renderType;
    }

    @Override
    public SuperByteBuffer stellar$getCachedShaftRotatedModel(BlockState renderedState, long resourceGeneration) {
        stellar$validateShaftResourceGeneration(resourceGeneration);
        return stellar$cachedShaftRotatedModelState == renderedState ? stellar$cachedShaftRotatedModel : null;
    }

    @Override
    public void stellar$setCachedShaftRotatedModel(
            BlockState renderedState,
            SuperByteBuffer model,
            long resourceGeneration
    ) {
        stellar$validateShaftResourceGeneration(resourceGeneration);
        stellar$cachedShaftRotatedModelState = renderedState;
        stellar$cachedShaftRotatedModel = model;
    }

    @Unique
    private void stellar$validateShaftResourceGeneration(long resourceGeneration) {
        // Equal generations are the common case and return without touching the slots.
        if (stellar$shaftResourceGeneration == resourceGeneration) return;
        // One counter covers both shaft slots, so any change drops both together; the cogwheel
        // slots use their own counter and are not affected.
        stellar$shaftResourceGeneration = resourceGeneration;
        stellar$cachedShaftRenderTypeState = null;
        stellar$cachedShaftRenderType = null;
        stellar$cachedShaftRotatedModelState = null;
        stellar$cachedShaftRotatedModel = null;
    }

    @Override
    public RenderType stellar$getCachedCogwheelRenderType(BlockState renderedState, long resourceGeneration) {
        // Cogwheel slots are keyed only by rendered state and generation;
        // stellar$setShaftRenderCache never clears them.
        stellar$validateCogwheelResourceGeneration(resourceGeneration);
        return stellar$cachedCogwheelRenderTypeState == renderedState ? stellar$cachedCogwheelRenderType : null;
    }

    @Override
    public void stellar$setCachedCogwheelRenderType(
            BlockState renderedState,
            RenderType renderType,
            long resourceGeneration
    ) {
        stellar$validateCogwheelResourceGeneration(resourceGeneration);
        stellar$cachedCogwheelRenderTypeState = renderedState;
        stellar$cachedCogwheelRenderType = renderType;
    }

    @Override
    public SuperByteBuffer stellar$getCachedCogwheelRotatedModel(BlockState renderedState, long resourceGeneration) {
        stellar$validateCogwheelResourceGeneration(resourceGeneration);
        return stellar$cachedCogwheelRotatedModelState == renderedState ? stellar$cachedCogwheelRotatedModel : null;
    }

    @Override
    public void stellar$setCachedCogwheelRotatedModel(
            BlockState renderedState,
            SuperByteBuffer model,
            long resourceGeneration
    ) {
        stellar$validateCogwheelResourceGeneration(resourceGeneration);
        stellar$cachedCogwheelRotatedModelState = renderedState;
        stellar$cachedCogwheelRotatedModel = model;
    }

    /**
     * Same rule as the shaft slots: a new resource generation drops both cogwheel entries.
     */
    @Unique
    private void stellar$validateCogwheelResourceGeneration(long resourceGeneration) {
        if (stellar$cogwheelResourceGeneration == resourceGeneration) return;
        stellar$cogwheelResourceGeneration = resourceGeneration;
        stellar$cachedCogwheelRenderTypeState = null;
        stellar$cachedCogwheelRenderType = null;
        stellar$cachedCogwheelRotatedModelState = null;
        stellar$cachedCogwheelRotatedModel = null;
    }

    @Inject(
            method = "tick()V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void stellar$tickInitializedStockClientBeltDirectly(CallbackInfo ci) {
        // The cast through Object lets the pattern test compile. Every kinetic block entity gets
        // this inject, and only belts continue past this point.
        if (!((Object) this instanceof BeltBlockEntity belt)) {
            return;
        }
        // Belts with no level, server-side belts, and belts for which
        // stellar$canSkipStockBeltSmartTick is false all fall through to the normal tick.
        if (belt.getLevel() == null || !belt.getLevel().isClientSide
                || !((SmartBehaviourSnapshotAccess) belt).stellar$canSkipStockBeltSmartTick()) {
            return;
        }
        // Cancelling at HEAD skips the whole tick, including SmartBlockEntity.tick, so the
        // kinetics step is all that runs for this belt on this tick.
        this.stellar$runClientBeltKinetics(belt);
        ci.cancel();
    }

    @Inject(
            method = "tick()V",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/foundation/blockEntity/SmartBlockEntity;tick()V", shift = At.Shift.AFTER, remap = false),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void stellar$tickClientBeltKineticsDirectly(CallbackInfo ci) {
        if (!((Object) this instanceof BeltBlockEntity belt)) {
            return;
        }
        // Reached only when the HEAD inject did not cancel, meaning the smart behaviours ran in
        // SmartBlockEntity.tick just before this point.
        if (belt.getLevel() == null || !belt.getLevel().isClientSide) {
            return;
        }
        stellar$runClientBeltKinetics(belt);
        // Cancelling after the super tick skips everything that follows it in
        // KineticBlockEntity.tick for client belts.
        ci.cancel();
    }

    @Unique
    private void stellar$runClientBeltKinetics(BeltBlockEntity belt) {
        // The effect handler is ticked only while it still has work: an overstressed timer above
        // zero or a non-zero effect, as reported by KineticEffectHandlerBeltClientMixin.
        if (((BeltKineticEffectAccess) this.effects).stellar$requiresClientTick()) {
            this.effects.tick();
        }
        this.preventSpeedUpdate = 0;
        // Uses the same BeltClientTickCache gate as the wrapped dispatch below, so belts follow
        // one audio rule on either path.
        if (BeltClientTickCache.shouldTickAudio(belt)) {
            belt.tickAudio();
        }
    }

    /**
     * allow = 1 and require = 1 make the wrap match exactly one executeOnClientOnly call in tick;
     * finding none or more than one fails at load time.
     */
    @WrapOperation(
            method = "tick()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/createmod/catnip/platform/services/PlatformHelper;executeOnClientOnly(Ljava/util/function/Supplier;)V",
                    remap = false
            ),
            remap = false,
            allow = 1,
            require = 1
    )
    private void stellar$tickAudioWithoutPlatformDispatch(
            PlatformHelper platform,
            Supplier<Runnable> work,
            Operation<Void> original
    ) {
        // Neither the supplied work nor the original operation is called; audio is ticked directly
        // instead.
        KineticBlockEntity blockEntity = (KineticBlockEntity) (Object) this;
        // Applies to every kinetic block entity that reaches this call, not only belts; the gate
        // decides for each block entity.
        if (BeltClientTickCache.shouldTickAudio(blockEntity)) {
            blockEntity.tickAudio();
        }
    }
}
