package org.quatelor.stellarcreateoptimization.client.belt;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

/**
 * Thin wrappers over Flywheel's ShadersModHelper. Results are queried on each call and never
 * cached here.
 */
final class BeltShaderPass {
    private BeltShaderPass() {
    }

    /**
     * Flywheel's shader-pack helper observes pass state owned by Iris-compatible packs.
     */
    static boolean isShadowPass() {
        return ShadersModHelper.isRenderingShadowPass();
    }

    static boolean isShaderPackActive() {
        return ShadersModHelper.isShaderPackInUse();
    }
}
