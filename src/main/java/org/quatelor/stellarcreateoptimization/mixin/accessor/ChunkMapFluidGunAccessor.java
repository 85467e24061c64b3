package org.quatelor.stellarcreateoptimization.mixin.accessor;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Lets the fluid-gun belt index walk the chunks a server level has loaded.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapFluidGunAccessor {
    @Invoker("getChunks")
    Iterable<ChunkHolder> stellar$getLoadedChunkHolders();
}
