// Stand-in for Create's BeltInventory (com.simibubi.create.content.kinetics.belt.transport): the members the client tick mixin names.
package com.simibubi.create.content.kinetics.belt.transport;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.foundation.utility.ServerSpeedProvider;

public class BeltInventory {
    private final BeltBlockEntity belt;

    public BeltInventory(BeltBlockEntity belt) {
        this.belt = belt;
    }

    // Create scales client-side item movement by the server speed once per tick.
    public void tick() {
        if (belt.getLevel() != null && belt.getLevel().isClientSide) {
            ServerSpeedProvider.get();
        }
    }
}
