// Stand-in for Flywheel's Instance (dev.engine_room.flywheel.api.instance): called members only; no GPU side.
package dev.engine_room.flywheel.api.instance;

public interface Instance {
    default void setChanged() {
    }

    default void delete() {
    }

    default void setVisible(boolean visible) {
    }
}
