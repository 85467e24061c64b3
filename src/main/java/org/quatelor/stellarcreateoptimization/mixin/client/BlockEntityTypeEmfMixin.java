/*
 * Computes the superclass toString for a block entity type once, stores it in a per-instance
 * field, and returns that same string on every later call.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(BlockEntityType.class)
public abstract class BlockEntityTypeEmfMixin {

    @Unique
    private String stellar$emfTypeString;

    @Override
    public String toString() {
        String cached = this.stellar$emfTypeString;
        if (cached == null) {
            cached = super.toString();
            this.stellar$emfTypeString = cached;
        }
        return cached;
    }
}
