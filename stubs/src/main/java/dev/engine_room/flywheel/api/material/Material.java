// Stand-in for Flywheel's Material (dev.engine_room.flywheel.api.material): an identity key for render state.
package dev.engine_room.flywheel.api.material;

public interface Material {
}
