// Stand-in for Minecraft's DataComponentType (net.minecraft.core.component): a component key.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
