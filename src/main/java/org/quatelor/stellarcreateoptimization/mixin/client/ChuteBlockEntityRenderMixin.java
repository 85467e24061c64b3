/*
 * Adds ChuteRenderOptimizationAccess to ChuteBlockEntity. It exposes Create's shadowed
 * itemPosition and bottomPullDistance, plus a per-chute flag that records whether the chute's item
 * is rendered elsewhere. Changing that flag notifies any ChuteSodiumRenderCache.SectionState
 * attached through stellar$attachItemRenderSection, so the section can react.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.quatelor.stellarcreateoptimization.client.ChuteRenderOptimizationAccess;
import org.quatelor.stellarcreateoptimization.client.ChuteSodiumRenderCache;

@Mixin(value = ChuteBlockEntity.class, remap = false)
public abstract class ChuteBlockEntityRenderMixin implements ChuteRenderOptimizationAccess {
	@Shadow
	LerpedFloat itemPosition;

	@Shadow
	float bottomPullDistance;

	@Unique
	private volatile boolean stellar$itemRenderHandled;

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
		// Returning early on an unchanged value keeps repeated identical sets from calling
		// markChanged each time.
		if (stellar$itemRenderHandled == value) {
			return;
		}

		stellar$itemRenderHandled = value;
		// The volatile field is read once into a local so the null check and the markChanged call
		// see the same section, even if another attach replaces it in between.
		ChuteSodiumRenderCache.SectionState sectionState = stellar$itemRenderSection;
		if (sectionState != null) {
			sectionState.markChanged();
		}
	}

	@Override
	public void stellar$attachItemRenderSection(ChuteSodiumRenderCache.SectionState sectionState) {
		this.stellar$itemRenderSection = sectionState;
	}
}
