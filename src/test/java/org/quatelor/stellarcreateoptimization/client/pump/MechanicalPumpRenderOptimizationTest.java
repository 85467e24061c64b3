/*
 * Tests when a stock mechanical pump skips its shader shadow, which happens only when lossy
 * rendering is on, pump shadows are off and a shadow pass is open. Config changes are written into
 * StellarClientConfig.SPEC and only take effect after load() fires a loading event. A shadow pass
 * is faked by writing two static fields of BeltGeometryRenderBatch through reflection. Because
 * both the config and those fields are static, reset restores them after every test.
 */
package org.quatelor.stellarcreateoptimization.client.pump;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.fluids.pump.PumpBlockEntity;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

class MechanicalPumpRenderOptimizationTest {
    /**
     * One default block state, reused for every pump the test builds.
     */
    private static final BlockState STATE = new Block().defaultBlockState();

    @AfterEach
    void reset() throws ReflectiveOperationException {
        // The faked pass is closed first and the defaults are reloaded after it, because the
        // static fields and the loaded config both outlive a single test.
        setShadowPass(false);
        StellarClientConfig.SPEC.resetToDefaults();
        load();
    }

    @Test
    void stockPumpCogsLeaveOnlyShadowPassesWithPumpShadowsOff() throws ReflectiveOperationException {
        set("lossyRendering", true);
        set("mechanicalPump.renderShaderShadows", false);
        // set only edits the spec values, so each group of edits is followed by load to push them
        // into the loaded config.
        load();
        PumpBlockEntity pump = new PumpBlockEntity(null, BlockPos.ZERO, STATE);
        // No pass is open yet because passDepth is still 0, so the pump renders even with its
        // shadows turned off.
        assertFalse(MechanicalPumpRenderOptimization.shouldSkipShaderShadow(pump));

        setShadowPass(true);
        assertTrue(MechanicalPumpRenderOptimization.shouldSkipShaderShadow(pump));
        // The renderer entry hands pumps to this policy.
        assertTrue(PersistentKineticVboCache.shouldSkipKineticMachineRender(pump));
        // An anonymous subclass is not the stock pump class, so the policy does not skip it even
        // during the shadow pass.
        assertFalse(MechanicalPumpRenderOptimization.shouldSkipShaderShadow(new PumpBlockEntity(null, BlockPos.ZERO, STATE) { }));
        // A null block entity gets false rather than an exception.
        assertFalse(MechanicalPumpRenderOptimization.shouldSkipShaderShadow(null));

        // Exact mode forces the cog shadow back on.
        set("lossyRendering", false);
        load();
        assertFalse(MechanicalPumpRenderOptimization.shouldSkipShaderShadow(pump));
    }

    private static void set(String path, Object value) {
        // Looks the value up by its dotted path in the spec's value map and writes the new value
        // into it.
        StellarClientConfig.SPEC.getValues().get(path).set(value);
    }

    private static void load() {
        // Wraps the spec in a client ModConfig and calls the handler directly with a Loading
        // event, so no mod loader has to run.
        StellarClientConfig.onConfigLoaded(new ModConfigEvent.Loading(
                new ModConfig(ModConfig.Type.CLIENT, StellarClientConfig.SPEC, "stellarcreateoptimization")));
    }

    /**
     * Stands in for an Iris shadow pass: the batch's open pass with its captured shadow flag.
     */
    private static void setShadowPass(boolean shadow) throws ReflectiveOperationException {
        // Both fields are static, which is why the setters below pass null as the receiver. A
        // depth of 1 opens one pass and 0 closes it.
        Field depth = BeltGeometryRenderBatch.class.getDeclaredField("passDepth");
        Field flag = BeltGeometryRenderBatch.class.getDeclaredField("shadowPass");
        depth.setAccessible(true);
        flag.setAccessible(true);
        depth.setInt(null, shadow ? 1 : 0);
        flag.setBoolean(null, shadow);
    }
}
