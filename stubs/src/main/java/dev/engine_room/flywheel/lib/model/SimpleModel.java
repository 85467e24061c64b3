// Stand-in for Flywheel's SimpleModel (dev.engine_room.flywheel.lib.model): holds its meshes.
package dev.engine_room.flywheel.lib.model;

import java.util.List;

import dev.engine_room.flywheel.api.model.Model;

public class SimpleModel implements Model {
    private final List<ConfiguredMesh> meshes;

    public SimpleModel(List<ConfiguredMesh> meshes) {
        this.meshes = meshes;
    }

    @Override
    public List<ConfiguredMesh> meshes() {
        return meshes;
    }
}
