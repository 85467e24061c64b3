// Stand-in for Create's ChainConveyorBlockEntity (com.simibubi.create.content.kinetics.chainConveyor): called members and the ones the project's mixins name; connection data held for real.
package com.simibubi.create.content.kinetics.chainConveyor;

import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ChainConveyorBlockEntity extends KineticBlockEntity {
    public Set<BlockPos> connections = new HashSet<>();
    /**
     * Stays null because prepareStats is empty here; Create's prepareStats fills it with stats for
     * each connection.
     */
    public Map<BlockPos, ConnectionStats> connectionStats;
    public Map<BlockPos, List<ChainConveyorPackage>> travellingPackages = new HashMap<>();
    public List<ChainConveyorPackage> loopingPackages = new ArrayList<>();

    public ChainConveyorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public record ConnectionStats(float tangentAngle, float chainLength, Vec3 start, Vec3 end) {
    }

    public void prepareStats() {
    }

    public void updateChainShapes() {
    }

    protected AABB createRenderBoundingBox() {
        return new AABB(worldPosition).inflate(1);
    }

    public boolean addConnectionTo(BlockPos target) {
        return connections.add(target);
    }

    public boolean removeConnectionTo(BlockPos target) {
        return connections.remove(target);
    }

    public void removeInvalidConnections() {
    }

    /**
     * Ignores the tag, so connections and packages keep their current contents; Create reads them
     * from it.
     */
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    public void transform(BlockEntity blockEntity, StructureTransform transform) {
    }

    public void invalidate() {
    }

    public List<ChainConveyorPackage> getLoopingPackages() {
        return loopingPackages;
    }

    public Map<BlockPos, List<ChainConveyorPackage>> getTravellingPackages() {
        return travellingPackages;
    }

    @Override
    public void tick() {
        super.tick();
        updateBoxWorldPositions();
    }

    public void updateBoxWorldPositions() {
    }
}
