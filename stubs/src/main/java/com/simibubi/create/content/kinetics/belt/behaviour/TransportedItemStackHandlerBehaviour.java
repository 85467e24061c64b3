// Stand-in for Create's TransportedItemStackHandlerBehaviour (com.simibubi.create.content.kinetics.belt.behaviour): called members only.
package com.simibubi.create.content.kinetics.belt.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

public class TransportedItemStackHandlerBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<TransportedItemStackHandlerBehaviour> TYPE = new BehaviourType<>("transported_item_stack_handler");

    public TransportedItemStackHandlerBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
