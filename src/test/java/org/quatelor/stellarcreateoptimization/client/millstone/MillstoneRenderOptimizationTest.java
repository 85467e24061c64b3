/*
 * Checks millstone level of detail. retentionPercent maps a squared distance to the share of
 * millstones kept, keep decides stably for each block key, and shouldSkip drops stock millstones
 * in shadow passes while machine shadows are off. Shadow passes are faked by writing the belt
 * batch's static pass fields, and config is applied through a load event. Cleanup therefore ends
 * the fake pass, restores the defaults and reloads them.
 */
package org.quatelor.stellarcreateoptimization.client.millstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.millstone.MillstoneBlockEntity;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

class MillstoneRenderOptimizationTest {
    /**
     * One block state, shared by every millstone built here.
     */
    private static final BlockState STATE = new Block().defaultBlockState();

    @AfterEach
    void reset() throws ReflectiveOperationException {
        // Ends any faked shadow pass, so no later test starts inside one.
        setShadowPass(false);
        StellarClientConfig.SPEC.resetToDefaults();
        load();
    }

    @Test
    void distanceBandsKeepAStableShareOfMillstones() {
        // After the squared distance come the mid and far band starts in blocks, then the mid and
        // far shares. At 10 blocks, short of 32, every millstone is kept.
        assertEquals(100, MillstoneLodPolicy.retentionPercent(10.0 * 10.0, 32, 64, 50, 25));
        // The band starts are inclusive: exactly 32 blocks gets the mid share of 50, and exactly
        // 64 blocks the far share of 25.
        assertEquals(50, MillstoneLodPolicy.retentionPercent(32.0 * 32.0, 32, 64, 50, 25));
        assertEquals(25, MillstoneLodPolicy.retentionPercent(64.0 * 64.0, 32, 64, 50, 25));
        // No cull band: far millstones keep the far share.
        assertEquals(25, MillstoneLodPolicy.retentionPercent(1.0e9, 32, 64, 50, 25));

        int kept = 0;
        for (int x = 0; x < 1000; x++) {
            long key = new BlockPos(x, 64, -x).asLong();
            boolean half = MillstoneLodPolicy.keep(key, 50);
            // The same key and share always give the same answer.
            assertEquals(half, MillstoneLodPolicy.keep(key, 50));
            // Raising the share only adds millstones.
            assertTrue(!MillstoneLodPolicy.keep(key, 25) || half);
            kept += half ? 1 : 0;
        }
        // Over 1000 keys, a 50 percent share keeps between 420 and 580.
        assertTrue(kept > 420 && kept < 580, "about half kept: " + kept);
        // A zero share keeps nothing and a full share keeps everything.
        assertFalse(MillstoneLodPolicy.keep(7L, 0));
        assertTrue(MillstoneLodPolicy.keep(7L, 100));
    }

    @Test
    void stockMillstonesSkipShadowPassesOnlyWhenMachineShadowsAreOff() throws ReflectiveOperationException {
        set("lossyRendering", true);
        set("millstone.mainLodEnabled", true);
        set("kineticMachineVbo.renderShaderShadows", false);
        load();
        MillstoneBlockEntity millstone = new MillstoneBlockEntity(null, BlockPos.ZERO, STATE);
        // Starts the frame in which the skip decisions below are made.
        MillstoneRenderOptimization.beginFrame();
        // Without a shader pack and a camera level the main-pass LOD stays off.
        assertFalse(MillstoneRenderOptimization.shouldSkip(millstone));

        setShadowPass(true);
        // Inside the faked shadow pass, the stock millstone is skipped.
        assertTrue(MillstoneRenderOptimization.shouldSkip(millstone));
        // An anonymous subclass is not skipped, so only the exact millstone class is affected. A
        // plain kinetic block entity is not skipped either.
        assertFalse(MillstoneRenderOptimization.shouldSkip(new MillstoneBlockEntity(null, BlockPos.ZERO, STATE) { }));
        assertFalse(MillstoneRenderOptimization.shouldSkip(new KineticBlockEntity(null, BlockPos.ZERO, STATE)));

        // Exact mode forces machine shadows back on.
        set("lossyRendering", false);
        load();
        // With lossy rendering off, the shadow pass no longer skips it.
        assertFalse(MillstoneRenderOptimization.shouldSkip(millstone));
    }

    private static void set(String path, Object value) {
        StellarClientConfig.SPEC.getValues().get(path).set(value);
    }

    private static void load() {
        StellarClientConfig.onConfigLoaded(new ModConfigEvent.Loading(
                new ModConfig(ModConfig.Type.CLIENT, StellarClientConfig.SPEC, "stellarcreateoptimization")));
    }

    /**
     * Stands in for an Iris shadow pass: the batch's open pass with its captured shadow flag.
     */
    private static void setShadowPass(boolean shadow) throws ReflectiveOperationException {
        // The fields are private, so setAccessible is needed, and the null target in setInt and
        // setBoolean addresses them as statics.
        Field depth = BeltGeometryRenderBatch.class.getDeclaredField("passDepth");
        Field flag = BeltGeometryRenderBatch.class.getDeclaredField("shadowPass");
        depth.setAccessible(true);
        flag.setAccessible(true);
        // A depth of 1 marks a pass as open, and the flag marks that pass as a shadow pass.
        depth.setInt(null, shadow ? 1 : 0);
        flag.setBoolean(null, shadow);
    }
}
