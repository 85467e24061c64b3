// Stand-in for Create's SmartBlockEntity (com.simibubi.create.foundation.blockEntity): called members only.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends CachedRenderBBBlockEntity {
    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isVirtual() {
        return false;
    }

    // Behaviours are held for real; Create fills them from addBehaviours in its constructor.
    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new HashMap<>();
    private boolean initialized;

    public void initialize() {
        forEachBehaviour(BlockEntityBehaviour::initialize);
    }

    public void tick() {
        if (!initialized && hasLevel()) {
            initialize();
            initialized = true;
        }
        // Create also counts down to lazyTick here; this stub never calls lazyTick.
        forEachBehaviour(BlockEntityBehaviour::tick);
    }

    public void lazyTick() {
    }

    /**
     * Create loads each behaviour from the tag here; this reads nothing.
     */
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    /**
     * Create saves each behaviour to the tag here; this writes nothing.
     */
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    public void invalidate() {
    }

    public void remove() {
    }

    public void attachBehaviourLate(BlockEntityBehaviour behaviour) {
        behaviours.put(behaviour.getType(), behaviour);
    }

    public void removeBehaviour(BehaviourType<?> type) {
        behaviours.remove(type);
    }

    public void forEachBehaviour(Consumer<BlockEntityBehaviour> action) {
        behaviours.values().forEach(action);
    }

    public Collection<BlockEntityBehaviour> getAllBehaviours() {
        return behaviours.values();
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
        return (T) behaviours.get(type);
    }
}
