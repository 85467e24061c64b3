// Stand-in for Create's VersionedInventoryTrackerBehaviour (com.simibubi.create.foundation.blockEntity.behaviour.inventory): called members only.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

/**
 * Holds only its type; Create's version also tracks neighbouring inventory versions to spot
 * changes.
 */
public class VersionedInventoryTrackerBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<VersionedInventoryTrackerBehaviour> TYPE = new BehaviourType<>("inventory_tracker");

    public VersionedInventoryTrackerBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
