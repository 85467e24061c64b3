/*
 * Accessor contract that a chute block entity implements, exposing its item position, its bottom
 * pull distance and its item-render handling state to the chute renderers.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import net.createmod.catnip.animation.LerpedFloat;

public interface ChuteRenderOptimizationAccess {
    LerpedFloat stellar$getItemPosition();

    float stellar$getBottomPullDistance();

    boolean stellar$isItemRenderHandled();

    void stellar$setItemRenderHandled(boolean handled);

    void stellar$attachItemRenderSection(ChuteSodiumRenderCache.SectionState section);
}
