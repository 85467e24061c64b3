// Stand-in for Minecraft's BlockEntityType (net.minecraft.world.level.block.entity).
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
