package org.quatelor.stellarcreateoptimization.mixin.client.compat.emf;

import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(BlockEntityType.class)
public abstract class BlockEntityTypeEmfMixin {
    @Unique
    private String stellar$emfTypeString;

    /*
     * The string for a registry entry never changes, so the first result of toString() is kept
     * and returned on every later call.
     */
    @Override
    public String toString() {
        // Null means not computed yet. Two threads calling at once may each compute the string and
        // store it, and the last write is kept.
        String cached = stellar$emfTypeString;
        if (cached == null) {
            cached = super.toString();
            stellar$emfTypeString = cached;
        }
        return cached;
    }
}
