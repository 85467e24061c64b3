// Stand-in for Flywheel's Materials (dev.engine_room.flywheel.lib.material): called members only; each material is a distinct key.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.Material;

/**
 * Only identity tells these apart, unlike Flywheel's differing cutout, shading and transparency
 * settings.
 */
public final class Materials {
    public static final Material CUTOUT_BLOCK = SimpleMaterial.builder().build();
    public static final Material CUTOUT_MIPPED_BLOCK = SimpleMaterial.builder().build();
    public static final Material CUTOUT_MIPPED_UNSHADED_BLOCK = SimpleMaterial.builder().build();
    public static final Material TRANSLUCENT_ENTITY = SimpleMaterial.builder().build();
    public static final Material GLINT = SimpleMaterial.builder().build();
    public static final Material GLINT_ENTITY = SimpleMaterial.builder().build();

    private Materials() {
    }
}
