/*
 * Tracks how many steam engine renders are open with extended vertex handling. enter counts up
 * only for an exact SteamEngineBlockEntity in the client's current level while an Iris shader pack
 * is in use. exit counts down, and isActive reports whether any such render is still open.
 */
package org.quatelor.stellarcreateoptimization.client.steamengine;

import com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlockEntity;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import net.minecraft.client.Minecraft;

public final class SteamEngineExtendedVertexScope {

    /**
     * Shared, unsynchronized counter, so enter and exit calls must pair; enter returns false
     * without counting, and its caller should then skip exit.
     */
    private static int renderDepth;

    private SteamEngineExtendedVertexScope() {
    }

    public static boolean enter(SteamEngineBlockEntity engine) {
        if (engine.getClass() != SteamEngineBlockEntity.class || engine.getLevel() == null
                || engine.getLevel() != Minecraft.getInstance().level || !ShadersModHelper.IS_IRIS_LOADED
                || !ShadersModHelper.isShaderPackInUse())
            return false;

        renderDepth++;
        return true;
    }

    public static void exit() {
        // Clamped at zero so an unmatched exit cannot leave the counter negative.
        if (renderDepth > 0)
            renderDepth--;
    }

    public static boolean isActive() {
        return renderDepth > 0;
    }
}
