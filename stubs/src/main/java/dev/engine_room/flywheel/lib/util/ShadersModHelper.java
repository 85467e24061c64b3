// Stand-in for Flywheel's ShadersModHelper (dev.engine_room.flywheel.lib.util): called members only; Iris as the mod list says, no shader pack, no shadow pass.
package dev.engine_room.flywheel.lib.util;

import net.neoforged.fml.loading.LoadingModList;

public final class ShadersModHelper {
    // Set at start from the loaded mods, so never a constant.
    public static final boolean IS_IRIS_LOADED = LoadingModList.get().getModFileById("iris") != null;

    private ShadersModHelper() {
    }

    public static boolean isShaderPackInUse() {
        return false;
    }

    public static boolean isRenderingShadowPass() {
        return false;
    }
}
