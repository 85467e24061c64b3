// Stand-in for Minecraft's DefaultedRegistry (net.minecraft.core): a registry with a default entry; called members only.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    @Override
    ResourceLocation getKey(T value);

    @Override
    T get(ResourceLocation id);
}
