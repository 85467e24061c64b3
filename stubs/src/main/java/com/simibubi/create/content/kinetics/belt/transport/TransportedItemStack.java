// Stand-in for Create's TransportedItemStack (com.simibubi.create.content.kinetics.belt.transport): the read fields.
package com.simibubi.create.content.kinetics.belt.transport;

import net.minecraft.world.item.ItemStack;

public class TransportedItemStack {
    public ItemStack stack;
    public float beltPosition;
    public float sideOffset;
    public float prevBeltPosition;
    public float prevSideOffset;
    public int angle;
    public int insertedAt;

    /**
     * Here angle stays 0; Create's constructor picks one.
     */
    public TransportedItemStack(ItemStack stack) {
        this.stack = stack;
    }
}
