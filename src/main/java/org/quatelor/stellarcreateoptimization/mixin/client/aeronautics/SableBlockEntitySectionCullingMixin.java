/*
 * Pseudo mixin into Sable's sub-level block-entity renderer that can drop a whole batch before any
 * of it is drawn. At the head of renderBlockEntities it passes the block entity collection, the
 * partial tick and the renderer's dispatcher to SableSectionVisibility.shouldSkip. A true result
 * cancels the call, so none of the block entities in that collection render. A false result leaves
 * the original method to run as usual.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.aeronautics;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collection;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.compat.sable.SableSectionVisibility;

@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher$BlockEntityRenderer")
public interface SableBlockEntitySectionCullingMixin {
    /**
     * Shadowed so the injected handler can hand the renderer's dispatcher to the visibility check;
     * remap is off because the name belongs to Sable.
     */
    @Shadow(remap = false)
    BlockEntityRenderDispatcher getBlockEntityRenderDispatcher();

    /**
     * With require = 1, mixin application fails when this method descriptor is not matched, rather
     * than silently dropping the culling step.
     */
    @Inject(
        method = "renderBlockEntities(Ljava/util/Collection;Lcom/mojang/blaze3d/vertex/PoseStack;FDDD)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    @Dynamic("Sable 1.2.2 optional interface default method")
    private void stellar$cullInvisibleSection(Collection<BlockEntity> blockEntities,
                                              PoseStack poseStack,
                                              float partialTick,
                                              double camX,
                                              double camY,
                                              double camZ,
                                              CallbackInfo ci) {
        if (SableSectionVisibility.shouldSkip(blockEntities, partialTick, this.getBlockEntityRenderDispatcher())) {
            ci.cancel();
        }
    }
}
