// Stand-in for Flywheel's VisualManager (dev.engine_room.flywheel.api.visualization): called members only.
package dev.engine_room.flywheel.api.visualization;

public interface VisualManager<T> {
    void queueUpdate(T obj);
}
