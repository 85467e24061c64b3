package org.quatelor.stellarcreateoptimization.client;

/**
 * Implementations report whether the blaze burner animation has settled.
 */
public interface BlazeBurnerAnimationAccess {

    boolean stellar$isAnimationSettled();
}
