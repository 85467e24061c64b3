// Stand-in for Minecraft's ItemTransforms (net.minecraft.client.renderer.block.model): the identity instance.
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();
}
