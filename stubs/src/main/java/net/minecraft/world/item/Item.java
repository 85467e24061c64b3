// Stand-in for Minecraft's Item (net.minecraft.world.item): identity is the item type.
package net.minecraft.world.item;

public class Item {
}