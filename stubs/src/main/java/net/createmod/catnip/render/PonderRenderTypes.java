// Stand-in for Catnip's PonderRenderTypes (net.createmod.catnip.render): the solid outline render type.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.RenderType;

public final class PonderRenderTypes {
    private static final RenderType OUTLINE_SOLID = new RenderType("outline_solid", DefaultVertexFormat.NEW_ENTITY) {
    };

    private PonderRenderTypes() {
    }

    public static RenderType outlineSolid() {
        return OUTLINE_SOLID;
    }
}
