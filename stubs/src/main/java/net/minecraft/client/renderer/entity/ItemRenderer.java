// Stand-in for Minecraft's ItemRenderer (net.minecraft.client.renderer.entity): called members only; no models, draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.ItemModelShaper;

import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /**
     * Null here, while the game returns the item's model or the missing model, never null.
     */
    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        return null;
    }

    public void render(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
                       MultiBufferSource bufferSource, int combinedLight, int combinedOverlay, BakedModel model) {
    }

    public ItemModelShaper getItemModelShaper() {
        return null;
    }

    public void renderModelLists(BakedModel model, ItemStack stack, int combinedLight, int combinedOverlay,
            PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer) {
    }
}
