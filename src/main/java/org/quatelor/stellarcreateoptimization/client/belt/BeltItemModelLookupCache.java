/*
 * Maps each Item to the BakedModel last stored for its plain stacks, so repeated lookups need no
 * model resolution. Callers are expected to check canCache before put, because put itself never
 * consults the dynamic set. canCache reads the item's base model once and records items with
 * overrides, so later checks for them return at once. A model re-bake empties both collections.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * Identity lookup from a belt item's Item to the BakedModel resolved for its component-free stacks.
 * Items whose base model has overrides are remembered as dynamic and never cached.
 * Both maps are cleared whenever models are re-baked; ItemStacks themselves are not stored.
 */
@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class BeltItemModelLookupCache {
    private static final Map<Item, BakedModel> MODELS = new IdentityHashMap<>();
    private static final Set<Item> DYNAMIC_ITEMS = Collections.newSetFromMap(new IdentityHashMap<>());

    private BeltItemModelLookupCache() {
    }

    public static BakedModel get(ItemStack stack) {
        // Stacks with a component patch always miss, as does any item not yet stored.
        return hasStableStackData(stack) ? MODELS.get(stack.getItem()) : null;
    }

    public static boolean canCache(ItemStack stack) {
        if (!hasStableStackData(stack)) {
            return false;
        }
        Item item = stack.getItem();
        if (DYNAMIC_ITEMS.contains(item)) {
            return false;
        }
        BakedModel baseModel = Minecraft.getInstance().getItemRenderer().getItemModelShaper().getItemModel(stack);
        // With no overrides, the base model cannot vary per stack, so one model per Item is
        // enough.
        if (baseModel.getOverrides().getOverrides().isEmpty()) {
            return true;
        }
        // Recording the item means later checks skip the model shaper lookup entirely.
        DYNAMIC_ITEMS.add(item);
        return false;
    }

    public static void put(ItemStack stack, BakedModel model) {
        if (hasStableStackData(stack)) {
            MODELS.put(stack.getItem(), model);
        }
    }

    @SubscribeEvent
    public static void modelsBaked(ModelEvent.BakingCompleted event) {
        // Cached models belong to the previous bake, so they are dropped, and dynamic items are
        // re-evaluated against the new models.
        MODELS.clear();
        DYNAMIC_ITEMS.clear();
    }

    private static boolean hasStableStackData(ItemStack stack) {
        return !stack.isEmpty() && stack.isComponentsPatchEmpty();
    }
}
