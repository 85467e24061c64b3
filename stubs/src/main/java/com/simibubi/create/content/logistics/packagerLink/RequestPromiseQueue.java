// Stand-in for Create's RequestPromiseQueue (com.simibubi.create.content.logistics.packagerLink): the members the promise mixin hooks.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class RequestPromiseQueue {
    private Map<Item, List<RequestPromise>> promisesByItem = new HashMap<>();

    public void add(RequestPromise promise) {
    }

    /**
     * Fixed 0 here; Create sums unexpired promises for the stack.
     */
    public int getTotalPromisedAndRemoveExpired(ItemStack stack, int expiryTime) {
        return 0;
    }

    public void forceClear(ItemStack stack) {
    }

    public void itemEnteredSystem(ItemStack stack, int amount) {
    }

    public void tick() {
    }
}
