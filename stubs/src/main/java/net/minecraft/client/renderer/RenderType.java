// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer): called members only; one instance per named type.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public abstract class RenderType extends RenderStateShard {
    private static final RenderType SOLID = new Named("solid", DefaultVertexFormat.BLOCK);
    private static final RenderType CUTOUT_MIPPED = new Named("cutout_mipped", DefaultVertexFormat.BLOCK);
    private static final RenderType CUTOUT = new Named("cutout", DefaultVertexFormat.BLOCK);

    private final VertexFormat format;

    protected RenderType(String name, VertexFormat format) {
        super(name);
        this.format = format;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public VertexFormat format() {
        return format;
    }

    private static final class Named extends RenderType {
        private Named(String name, VertexFormat format) {
            super(name, format);
        }
    }

    /**
     * Ignores the texture and returns a new instance on each call, while the game binds the
     * texture and caches one type per texture.
     */
    public static RenderType entityNoOutline(ResourceLocation texture) {
        return new Named("entity_no_outline", DefaultVertexFormat.NEW_ENTITY);
    }

    // Sets up this type's state, draws the mesh and clears the state again.
    public void draw(com.mojang.blaze3d.vertex.MeshData meshData) {
        setupRenderState();
        com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(meshData);
        clearRenderState();
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new Named("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY);
    }

    /**
     * Quads for every type here, while the game returns the mode each type was built with.
     */
    public VertexFormat.Mode mode() {
        return VertexFormat.Mode.QUADS;
    }
}
