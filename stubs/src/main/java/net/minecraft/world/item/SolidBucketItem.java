// Stand-in for Minecraft's SolidBucketItem (net.minecraft.world.item): named type only.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class SolidBucketItem extends BlockItem {
    public SolidBucketItem(Block block) {
        super(block);
    }
}
