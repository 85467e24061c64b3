// Stand-in for Minecraft's DefaultedMappedRegistry (net.minecraft.core): held in maps as MappedRegistry; no default entry here.
package net.minecraft.core;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
}
