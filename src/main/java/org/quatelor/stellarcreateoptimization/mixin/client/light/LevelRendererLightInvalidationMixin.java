/*
 * Notifies BlockEntityRenderLightCache of the section coordinates each time the level renderer
 * marks a section dirty, so the cache can react to sections scheduled for a rebuild.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.light;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.light.BlockEntityRenderLightCache;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererLightInvalidationMixin {
    /**
     * Runs at HEAD, before the original method; require = 1 makes mixin application fail if this
     * target is not found.
     */
    @Inject(method = "setSectionDirty(IIIZ)V", at = @At("HEAD"), require = 1)
    private void stellar$invalidateRenderLightSection(int sectionX, int sectionY, int sectionZ, boolean important, CallbackInfo ci) {
        BlockEntityRenderLightCache.sectionDirty(sectionX, sectionY, sectionZ);
    }
}
