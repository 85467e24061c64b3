// Stand-in for NeoForge's QuadBakingVertexConsumer (net.neoforged.neoforge.client.model.pipeline): called members only; bakes quads holding their sprite and direction.
package net.neoforged.neoforge.client.model.pipeline;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class QuadBakingVertexConsumer implements VertexConsumer {
    private TextureAtlasSprite sprite;
    private Direction direction = Direction.DOWN;
    private int tintIndex;
    private boolean shade;
    private boolean hasAmbientOcclusion;

    public void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setTintIndex(int tintIndex) {
        this.tintIndex = tintIndex;
    }

    public void setShade(boolean shade) {
        this.shade = shade;
    }

    public void setHasAmbientOcclusion(boolean hasAmbientOcclusion) {
        this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    // Vertex data is not kept: the quad carries its state only.
    public BakedQuad bakeQuad() {
        return new BakedQuad(new int[0], tintIndex, direction, sprite, shade, hasAmbientOcclusion);
    }

    /**
     * Each vertex call here drops its arguments and returns this, whereas NeoForge's consumer
     * writes position, colour, UV, lightmap and normal into the quad being built.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
