// Stand-in for Minecraft's SimpleBakedModel (net.minecraft.client.resources.model), with NeoForge's render-type group: holds its quads.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.RenderTypeGroup;

public class SimpleBakedModel implements BakedModel {
    protected final List<BakedQuad> unculledFaces;
    protected final Map<Direction, List<BakedQuad>> culledFaces;
    protected final boolean isGui3d;

    /**
     * Keeps only the quads and the 3D flag, so usesBlockLight, getParticleIcon and getOverrides
     * give the interface defaults whatever is passed, unlike the game.
     */
    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces,
            boolean hasAmbientOcclusion, boolean usesBlockLight, boolean isGui3d, TextureAtlasSprite particleIcon,
            ItemTransforms transforms, ItemOverrides overrides, RenderTypeGroup renderTypes) {
        this.unculledFaces = unculledFaces;
        this.culledFaces = culledFaces;
        this.isGui3d = isGui3d;
    }

    @Override
    public boolean isGui3d() {
        return isGui3d;
    }

    // A null side asks for the unculled quads, as in the game.
    @Override
    public List<BakedQuad> getQuads(net.minecraft.world.level.block.state.BlockState state, Direction side,
            net.minecraft.util.RandomSource random) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }
}
