/*
 * Wraps the whole SteamEngineRenderer.renderSafe call in a SteamEngineExtendedVertexScope tied to
 * the engine being drawn, so buffer hooks that check the scope see it open only while this engine
 * renders.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.steamengine;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlockEntity;
import com.simibubi.create.content.kinetics.steamEngine.SteamEngineRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.quatelor.stellarcreateoptimization.client.steamengine.SteamEngineExtendedVertexScope;

@Mixin(value = SteamEngineRenderer.class, remap = false)
public abstract class SteamEngineRendererMixin {
    /**
     * The descriptor is kept in a constant so the annotation names one exact overload.
     */
    @Unique
    private static final String STELLAR$RENDER_SAFE =
            "renderSafe(Lcom/simibubi/create/content/kinetics/steamEngine/SteamEngineBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V";

    @WrapMethod(method = STELLAR$RENDER_SAFE, require = 1, remap = false)
    private void stellar$scopeExtendedVertexWriter(
            SteamEngineBlockEntity engine,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay,
            Operation<Void> original
    ) {
        // enter may decline to open a scope, and exit runs only if it succeeded. The finally block
        // closes the scope even when the original throws, so a failed render cannot leave the
        // scope open for later buffers.
        boolean entered = SteamEngineExtendedVertexScope.enter(engine);
        try {
            original.call(engine, partialTicks, poseStack, bufferSource, light, overlay);
        } finally {
            if (entered) {
                SteamEngineExtendedVertexScope.exit();
            }
        }
    }
}
