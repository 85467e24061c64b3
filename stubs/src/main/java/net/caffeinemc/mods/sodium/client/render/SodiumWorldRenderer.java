// Stand-in for Sodium's SodiumWorldRenderer (net.caffeinemc.mods.sodium.client.render): the three block-entity methods the plugin probes and the project's mixin names; draws nothing.
package net.caffeinemc.mods.sodium.client.render;

import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

public class SodiumWorldRenderer {
    /**
     * In Sodium this call draws the block entities of every visible section and the global block
     * entities, with breaking overlays; here it returns without drawing.
     */
    public void renderBlockEntities(PoseStack matrices, RenderBuffers bufferBuilders, Long2ObjectMap<?> blockBreakingProgressions,
            Camera camera, float tickDelta, LocalBooleanRef isGlowing) {
    }

    // Sodium walks each visible section's block entities here (RenderSection.getCulledBlockEntities).
    private void renderBlockEntities(PoseStack matrices, RenderBuffers bufferBuilders, Long2ObjectMap<?> blockBreakingProgressions,
            float tickDelta, MultiBufferSource.BufferSource immediate, double x, double y, double z,
            BlockEntityRenderDispatcher blockEntityRenderer, LocalPlayer player, LocalBooleanRef isGlowing) {
    }

    private static void renderBlockEntity(PoseStack matrices, RenderBuffers bufferBuilders, Long2ObjectMap<?> blockBreakingProgressions,
            float tickDelta, MultiBufferSource.BufferSource immediate, double x, double y, double z,
            BlockEntityRenderDispatcher dispatcher, BlockEntity entity, LocalPlayer player, LocalBooleanRef isGlowing) {
    }
}
