// Stand-in for Flywheel's BackendManager (dev.engine_room.flywheel.api.backend): called members only; no backend.
package dev.engine_room.flywheel.api.backend;

public final class BackendManager {
    private BackendManager() {
    }

    public static boolean isBackendOn() {
        return false;
    }

    public static Backend currentBackend() {
        return null;
    }
}
