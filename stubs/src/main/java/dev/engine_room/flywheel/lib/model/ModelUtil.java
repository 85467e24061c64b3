// Stand-in for Flywheel's ModelUtil (dev.engine_room.flywheel.lib.model): called members only; no render type maps to a material.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.material.Material;

import net.minecraft.client.renderer.RenderType;

public final class ModelUtil {
    private ModelUtil() {
    }

    public static Material getItemMaterial(RenderType renderType) {
        return null;
    }
}
