// Stand-in for Minecraft's ItemModelShaper (net.minecraft.client.renderer): no models are baked outside the game.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

public class ItemModelShaper {
    public BakedModel getItemModel(ItemStack stack) {
        return null;
    }
}
