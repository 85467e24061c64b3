/*
 * Gives Create's chute block entity the ChuteRenderOptimizationAccess interface, exposing its item
 * position and bottom pull distance. It also holds a flag that marks whether the chute's item is
 * drawn elsewhere. When that flag actually changes, any attached ChuteSodiumRenderCache section
 * state is told through markChanged, so the section learns about every flip.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.chute;

import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteRenderOptimizationAccess;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteSodiumRenderCache;

@Mixin(ChuteBlockEntity.class)
public abstract class ChuteBlockEntityRenderMixin implements ChuteRenderOptimizationAccess {

    @Shadow(remap = false)
    LerpedFloat itemPosition;

    @Shadow(remap = false)
    float bottomPullDistance;

    /**
     * The field is volatile, so a write from one thread is visible to the next read from any other
     * thread.
     */
    @Unique
    private volatile boolean stellar$itemRenderHandled;

    /**
     * This is null until a section attaches. Until then, flag changes notify nobody.
     */
    @Unique
    private volatile ChuteSodiumRenderCache.SectionState stellar$itemRenderSection;

    @Override
    public LerpedFloat stellar$getItemPosition() {
        return itemPosition;
    }

    @Override
    public float stellar$getBottomPullDistance() {
        return bottomPullDistance;
    }

    @Override
    public boolean stellar$isItemRenderHandled() {
        return stellar$itemRenderHandled;
    }

    @Override
    public void stellar$setItemRenderHandled(boolean value) {
        // An unchanged value returns early, so repeated sets with the same value never mark the
        // section changed.
        if (stellar$itemRenderHandled == value) {
            return;
        }
        stellar$itemRenderHandled = value;
        // The field is read once into a local, so the null check and the markChanged call see the
        // same section even if another thread attaches a new one in between.
        var sectionState = stellar$itemRenderSection;
        if (sectionState != null) {
            sectionState.markChanged();
        }
    }

    @Override
    public void stellar$attachItemRenderSection(ChuteSodiumRenderCache.SectionState sectionState) {
        stellar$itemRenderSection = sectionState;
    }
}
