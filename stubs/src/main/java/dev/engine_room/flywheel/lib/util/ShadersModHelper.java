// Stand-in for Flywheel's ShadersModHelper (dev.engine_room.flywheel.lib.util): called members only; no shader pack, no shadow pass.
package dev.engine_room.flywheel.lib.util;

public final class ShadersModHelper {
    public static final boolean IS_IRIS_LOADED = false;

    private ShadersModHelper() {
    }

    public static boolean isShaderPackInUse() {
        return false;
    }

    public static boolean isRenderingShadowPass() {
        return false;
    }
}
