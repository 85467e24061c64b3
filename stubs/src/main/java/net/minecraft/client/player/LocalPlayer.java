// Stand-in for Minecraft's LocalPlayer (net.minecraft.client.player): called members only.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class LocalPlayer extends Entity {
    public final ClientLevel clientLevel;

    public LocalPlayer(ClientLevel clientLevel) {
        this.clientLevel = clientLevel;
    }

    @Override
    public net.minecraft.world.level.Level level() {
        return clientLevel;
    }

    /**
     * Always empty here, while the game returns the item in the main hand.
     */
    public net.minecraft.world.item.ItemStack getMainHandItem() {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }
}
