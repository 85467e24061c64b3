/*
 * Decides whether Create's mechanical pump should skip drawing for a block entity. It skips only
 * when the entity is exactly the stock pump class, a shader shadow pass is running, and the config
 * turns pump shadows off.
 */
package org.quatelor.stellarcreateoptimization.client.pump;

import com.simibubi.create.content.fluids.pump.PumpBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class MechanicalPumpRenderOptimization {
    private MechanicalPumpRenderOptimization() {
    }

    public static boolean isStockPump(BlockEntity blockEntity) {
        // The class check is exact, so a subclass of the pump is never treated as the stock pump.
        return blockEntity != null && blockEntity.getClass() == PumpBlockEntity.class;
    }

    public static boolean shouldSkipShaderShadow(BlockEntity blockEntity) {
        return isStockPump(blockEntity)
            && BeltGeometryRenderBatch.isShadowPass()
            && !StellarClientConfig.mechanicalPump().renderShaderShadows();
    }
}
