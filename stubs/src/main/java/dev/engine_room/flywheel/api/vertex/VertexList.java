// Stand-in for Flywheel's VertexList (dev.engine_room.flywheel.api.vertex): called members only.
package dev.engine_room.flywheel.api.vertex;

public interface VertexList {
    int vertexCount();
}
