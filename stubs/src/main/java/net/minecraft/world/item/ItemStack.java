// Stand-in for Minecraft's ItemStack (net.minecraft.world.item): item and count held for real.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private int count;

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public ItemStack copyWithCount(int count) {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    // No stand-in stack carries components.
    public <T> T getOrDefault(net.minecraft.core.component.DataComponentType<? extends T> type, T defaultValue) {
        return defaultValue;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    // No enchantment glint and no component changes are ever held here.
    public boolean hasFoil() {
        return false;
    }

    public boolean isComponentsPatchEmpty() {
        return true;
    }
}
