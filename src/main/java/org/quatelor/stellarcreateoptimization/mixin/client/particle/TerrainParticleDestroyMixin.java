/*
 * Stamps each TerrainParticle with a destroy generation. trackDestroyParticle sets the stamp and
 * the collision mixin reads it. Releasing passes the stamp to BlockBreakEffectLimiter.noteRemoved
 * and resets it to -1.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.particle;

import net.minecraft.client.particle.TerrainParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.quatelor.stellarcreateoptimization.client.particle.BlockBreakEffectLimiter;
import org.quatelor.stellarcreateoptimization.client.particle.DestroyParticleAccess;

@Mixin(TerrainParticle.class)
public abstract class TerrainParticleDestroyMixin implements DestroyParticleAccess {

    @Unique
    private long stellar$destroyGeneration = -1L;

    @Override
    public long stellar$destroyGeneration() {
        return this.stellar$destroyGeneration;
    }

    @Override
    public void stellar$trackDestroyParticle(long generation) {
        this.stellar$destroyGeneration = generation;
    }

    @Override
    public void stellar$releaseDestroyParticle() {
        BlockBreakEffectLimiter.noteRemoved(this.stellar$destroyGeneration);
        // After the reset, a repeated release reports -1 instead of the old generation again.
        this.stellar$destroyGeneration = -1L;
    }
}
