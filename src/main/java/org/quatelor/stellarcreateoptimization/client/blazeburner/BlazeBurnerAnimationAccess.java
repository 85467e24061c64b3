/*
 * Interface that reports whether a blaze burner's animation has settled.
 */
package org.quatelor.stellarcreateoptimization.client.blazeburner;

public interface BlazeBurnerAnimationAccess {

    boolean stellar$isAnimationSettled();
}
