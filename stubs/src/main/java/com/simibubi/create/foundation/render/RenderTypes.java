// Stand-in for Create's RenderTypes (com.simibubi.create.foundation.render): called members only.
package com.simibubi.create.foundation.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType chain(ResourceLocation texture) {
        return RenderType.cutoutMipped();
    }
}
