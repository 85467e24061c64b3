/*
 * Forwards every LevelRenderer.setSectionDirty call to BlockEntityRenderLightCache before vanilla
 * marks the section, so cached block-entity light for that section can be invalidated.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.light.BlockEntityRenderLightCache;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererLightInvalidationMixin {
    @Inject(
            method = "setSectionDirty(IIIZ)V",
            at = @At("HEAD"),
            require = 1
    )
    private void stellar$invalidateRenderLightSection(
            int sectionX,
            int sectionY,
            int sectionZ,
            boolean important,
            CallbackInfo ci
    ) {
        // The coordinates are passed on as section coordinates, not block coordinates, whatever
        // the important flag says.
        BlockEntityRenderLightCache.sectionDirty(sectionX, sectionY, sectionZ);
    }
}
