// Stand-in for Minecraft's DataComponents (net.minecraft.core.component): the component keys the mod reads.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = new DataComponentType<>() {
    };

    private DataComponents() {
    }
}
