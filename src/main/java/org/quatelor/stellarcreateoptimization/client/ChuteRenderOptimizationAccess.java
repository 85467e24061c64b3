/*
 * Methods a chute block entity exposes so renderers can read its item position and bottom pull
 * distance and track item-render state.
 */
package org.quatelor.stellarcreateoptimization.client;

import net.createmod.catnip.animation.LerpedFloat;

public interface ChuteRenderOptimizationAccess {
    LerpedFloat stellar$getItemPosition();

    float stellar$getBottomPullDistance();

    boolean stellar$isItemRenderHandled();

    void stellar$setItemRenderHandled(boolean handled);

    void stellar$attachItemRenderSection(ChuteSodiumRenderCache.SectionState sectionState);
}
