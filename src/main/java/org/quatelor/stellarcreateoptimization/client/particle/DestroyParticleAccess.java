package org.quatelor.stellarcreateoptimization.client.particle;

/**
 * Generation token carried by tracked destroy particles, used to ignore
 * counter decrements from particles of an earlier generation.
 */
public interface DestroyParticleAccess {
    long stellar$destroyGeneration();

    void stellar$trackDestroyParticle(long generation);

    void stellar$releaseDestroyParticle();
}
