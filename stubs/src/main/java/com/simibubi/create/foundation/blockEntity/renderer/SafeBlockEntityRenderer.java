// Stand-in for Create's SafeBlockEntityRenderer (com.simibubi.create.foundation.blockEntity.renderer): called members only.
package com.simibubi.create.foundation.blockEntity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public abstract class SafeBlockEntityRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    @Override
    public final void render(T blockEntity, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        renderSafe(blockEntity, partialTicks, ms, buffer, light, overlay);
    }

    protected abstract void renderSafe(T blockEntity, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay);

    // Create tests the item against the captured or culling frustum; nothing is culled here.
    public boolean shouldCullItem(Vec3 itemPos, Level level) {
        return false;
    }
}
