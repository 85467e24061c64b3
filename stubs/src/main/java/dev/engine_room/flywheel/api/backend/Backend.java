// Stand-in for Flywheel's Backend (dev.engine_room.flywheel.api.backend): an identity only.
package dev.engine_room.flywheel.api.backend;

public interface Backend {
}
