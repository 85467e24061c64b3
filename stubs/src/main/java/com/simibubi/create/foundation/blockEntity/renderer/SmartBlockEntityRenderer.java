// Stand-in for Create's SmartBlockEntityRenderer (com.simibubi.create.foundation.blockEntity.renderer): draws nothing.
package com.simibubi.create.foundation.blockEntity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Create's version draws filtering and link overlays in renderSafe.
 */
public class SmartBlockEntityRenderer<T extends SmartBlockEntity> extends SafeBlockEntityRenderer<T> {
    @Override
    protected void renderSafe(T blockEntity, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light,
                              int overlay) {
    }
}
