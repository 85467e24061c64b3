// Stand-in for Minecraft's BakedModel (net.minecraft.client.resources.model): called members only.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    default boolean isGui3d() {
        return false;
    }

    default boolean usesBlockLight() {
        return false;
    }

    default boolean isCustomRenderer() {
        return false;
    }

    default net.minecraft.client.renderer.texture.TextureAtlasSprite getParticleIcon() {
        return null;
    }

    // NeoForge's IBakedModelExtension: model data does not change the particle sprite here.
    default net.minecraft.client.renderer.texture.TextureAtlasSprite getParticleIcon(
            net.neoforged.neoforge.client.model.data.ModelData data) {
        return getParticleIcon();
    }

    // NeoForge's IBakedModelExtension: the model itself is its only pass.
    default List<BakedModel> getRenderPasses(net.minecraft.world.item.ItemStack stack, boolean fabulous) {
        return List.of(this);
    }

    default net.minecraft.client.renderer.block.model.ItemOverrides getOverrides() {
        return net.minecraft.client.renderer.block.model.ItemOverrides.EMPTY;
    }
}
