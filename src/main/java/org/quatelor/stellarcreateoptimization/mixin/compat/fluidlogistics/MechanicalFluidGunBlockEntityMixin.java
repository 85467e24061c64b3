/*
 * Hooks the mechanical fluid gun from fluid logistics so that belt lookups go through
 * MechanicalFluidGunBeltIndex and the gun's entry in that index is rebuilt whenever its targets or
 * placement may change. Those changes are initialization, setting or clearing targets, contraption
 * transforms and NBT reads. The static belt lookup asks the index first and falls back to the
 * original search. Through MechanicalFluidGunAccess the gun also exposes its absolute target
 * positions, a per-belt candidacy test and its belt processing behaviour.
 */
package org.quatelor.stellarcreateoptimization.mixin.compat.fluidlogistics;

import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.behaviour.BeltProcessingBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.compat.fluidlogistics.FluidGunReflection;
import org.quatelor.stellarcreateoptimization.compat.fluidlogistics.MechanicalFluidGunAccess;
import org.quatelor.stellarcreateoptimization.compat.fluidlogistics.MechanicalFluidGunBeltIndex;

@Pseudo
@Mixin(targets = "com.yision.fluidlogistics.content.equipment.mechanicalFluidGun.MechanicalFluidGunBlockEntity")
public abstract class MechanicalFluidGunBlockEntityMixin implements MechanicalFluidGunAccess {
    /**
     * Full descriptor of the static lookup, matched exactly because remapping is off for this
     * target.
     */
    private static final String GET_BELT_PROCESSING_AT = "getBeltProcessingAt(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)Lcom/simibubi/create/content/kinetics/belt/behaviour/BeltProcessingBehaviour;";

    @Shadow(remap = false)
    private BeltProcessingBehaviour beltProcessing;

    @Shadow(remap = false)
    public abstract List<?> getTargets();

    @Shadow(remap = false)
    public abstract boolean targetsBeltPos(BlockPos worldPos);

    @Shadow(remap = false)
    public abstract IFluidHandler sourceHandler();

    @Shadow(remap = false)
    public abstract boolean isRedstoneLocked();

    @Inject(method = GET_BELT_PROCESSING_AT, at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private static void stellar$useTargetIndex(Level level, BlockPos beltPos, CallbackInfoReturnable<BeltProcessingBehaviour> cir) {
        MechanicalFluidGunBeltIndex.Lookup lookup = MechanicalFluidGunBeltIndex.lookup(level, beltPos);
        if (lookup.handled()) {
            cir.setReturnValue(lookup.behaviour());
        }
    }

    @Inject(method = "initialize()V", at = @At("RETURN"), require = 1, remap = false)
    private void stellar$indexAfterInitialize(CallbackInfo ci) {
        stellar$refreshIndex();
    }

    @Inject(method = "setTargets(Ljava/util/List;)V", at = @At("RETURN"), require = 1, remap = false)
    private void stellar$indexAfterSetTargets(List<?> targets, CallbackInfo ci) {
        stellar$refreshIndex();
    }

    @Inject(method = "clearTarget()V", at = @At("RETURN"), require = 1, remap = false)
    private void stellar$indexAfterClearTarget(CallbackInfo ci) {
        stellar$refreshIndex();
    }

    @Inject(method = "transform(Lnet/minecraft/world/level/block/entity/BlockEntity;Lcom/simibubi/create/content/contraptions/StructureTransform;)V",
            at = @At("RETURN"), require = 1, remap = false)
    private void stellar$indexAfterTransform(BlockEntity to, StructureTransform transform, CallbackInfo ci) {
        stellar$refreshIndex();
    }

    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At("RETURN"), require = 1, remap = false)
    private void stellar$indexAfterRead(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        stellar$refreshIndex();
    }

    @Override
    public long[] stellar$getAbsoluteTargetPositions() {
        BlockPos gunPos = ((BlockEntity) (Object) this).getBlockPos();
        return FluidGunReflection.absoluteTargetPositions(getTargets(), gunPos);
    }

    @Override
    public boolean stellar$isBeltCandidate(BlockPos beltPos) {
        KineticBlockEntity self = (KineticBlockEntity) (Object) this;
        if (self.getSpeed() == 0) {
            return false;
        }
        if (!targetsBeltPos(beltPos)) {
            return false;
        }
        if (sourceHandler() == null) {
            return false;
        }
        return !isRedstoneLocked() || FluidGunReflection.hasActiveBeltWorkAt(this, beltPos);
    }

    @Override
    public BeltProcessingBehaviour stellar$getBeltProcessingBehaviour() {
        return beltProcessing;
    }

    /**
     * Shared by every refresh hook; the cast holds because the mixin target is a block entity.
     */
    private void stellar$refreshIndex() {
        MechanicalFluidGunBeltIndex.refresh((BlockEntity) (Object) this);
    }
}
