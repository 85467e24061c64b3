// Stand-in for Flywheel's SimpleQuadMesh (dev.engine_room.flywheel.lib.model): holds its vertices.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.vertex.VertexList;

public class SimpleQuadMesh implements Mesh {
    private final VertexList vertices;

    /**
     * Descriptor is ignored here; Flywheel's mesh stores it.
     */
    public SimpleQuadMesh(VertexList vertices, String descriptor) {
        this.vertices = vertices;
    }

    public int vertexCount() {
        return vertices.vertexCount();
    }
}
