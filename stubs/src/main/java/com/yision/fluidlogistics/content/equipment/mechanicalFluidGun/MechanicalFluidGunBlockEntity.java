// Stand-in for FluidLogistics' MechanicalFluidGunBlockEntity: the members the mod's mixin and the plugin's probe name;
// targets held for real, no fluid source.
package com.yision.fluidlogistics.content.equipment.mechanicalFluidGun;

import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.behaviour.BeltProcessingBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class MechanicalFluidGunBlockEntity extends KineticBlockEntity {
    private BeltProcessingBehaviour beltProcessing;
    private final MechanicalFluidGunBeltHandler beltHandlerHelper = new MechanicalFluidGunBeltHandler(this);
    private final List<MechanicalFluidGunTargetConfig> targets = new ArrayList<>();

    public MechanicalFluidGunBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        beltProcessing = new BeltProcessingBehaviour(this);
    }

    public static BeltProcessingBehaviour getBeltProcessingAt(Level level, BlockPos beltPos) {
        return MechanicalFluidGunBeltHandler.findProcessingAt(level, beltPos);
    }

    // Declared here (not only inherited): the plugin's probe and the mixin look for it on this class, as for read.
    @Override
    public void initialize() {
        super.initialize();
    }

    public void setTargets(List<MechanicalFluidGunTargetConfig> targets) {
        this.targets.clear();
        this.targets.addAll(targets);
    }

    public void clearTarget() {
        targets.clear();
    }

    public void transform(BlockEntity be, StructureTransform transform) {
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(compound, registries, clientPacket);
    }

    public List<MechanicalFluidGunTargetConfig> getTargets() {
        return targets;
    }

    public boolean targetsBeltPos(BlockPos worldPos) {
        for (MechanicalFluidGunTargetConfig target : targets) {
            BlockPos relative = target.relativePos();
            if (getBlockPos().offset(relative.getX(), relative.getY(), relative.getZ()).equals(worldPos)) {
                return true;
            }
        }
        return false;
    }

    public IFluidHandler sourceHandler() {
        return null;
    }

    public boolean isRedstoneLocked() {
        return false;
    }

    MechanicalFluidGunBeltHandler getBeltHandlerHelper() {
        return beltHandlerHelper;
    }

    BeltProcessingBehaviour beltProcessing() {
        return beltProcessing;
    }
}
