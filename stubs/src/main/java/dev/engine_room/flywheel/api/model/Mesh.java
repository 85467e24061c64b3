// Stand-in for Flywheel's Mesh (dev.engine_room.flywheel.api.model): named type only.
package dev.engine_room.flywheel.api.model;

public interface Mesh {
}
