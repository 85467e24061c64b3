/*
 * Static, single-level guard marking that a chain conveyor wheel is being rendered under an active
 * Iris shader pack while a wheel optimization is enabled. It remembers the block entity for the
 * duration. enter succeeds only from the idle state and must be matched by exit, and
 * activeBlockEntity reports null outside a scope.
 */
package org.quatelor.stellarcreateoptimization.client.chainconveyor;

import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

public final class ChainConveyorWheelExtendedVertexScope {
    private static int renderDepth;
    private static ChainConveyorBlockEntity activeBlockEntity;

    private ChainConveyorWheelExtendedVertexScope() {
    }

    public static boolean enter(ChainConveyorBlockEntity blockEntity) {
        // A nested enter fails rather than overwriting the current block entity.
        if (renderDepth != 0 || blockEntity == null) {
            return false;
        }

        if (!(ChainConveyorRenderOptimization.usePersistentWheelVbo() || ChainConveyorRenderOptimization.useDirectVertexWriter())) {
            return false;
        }

        if (!ShadersModHelper.IS_IRIS_LOADED || !ShadersModHelper.isShaderPackInUse()) {
            return false;
        }

        renderDepth = 1;
        activeBlockEntity = blockEntity;
        return true;
    }

    public static void exit() {
        // Calling exit while idle does nothing, so an unmatched call does no harm.
        if (renderDepth == 0) {
            return;
        }
        renderDepth = 0;
        activeBlockEntity = null;
    }

    public static boolean isActive() {
        return renderDepth > 0;
    }

    public static ChainConveyorBlockEntity activeBlockEntity() {
        return renderDepth == 1 ? activeBlockEntity : null;
    }
}
