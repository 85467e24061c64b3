// Stand-in for Flywheel's Model (dev.engine_room.flywheel.api.model): called members only.
package dev.engine_room.flywheel.api.model;

import java.util.List;

import dev.engine_room.flywheel.api.material.Material;

public interface Model {
    List<ConfiguredMesh> meshes();

    record ConfiguredMesh(Material material, Mesh mesh) {
    }
}
