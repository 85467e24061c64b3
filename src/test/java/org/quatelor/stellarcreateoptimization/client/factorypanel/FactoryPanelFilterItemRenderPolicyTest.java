/*
 * Checks that factory-panel filter icons are skipped by distance band only when lossy rendering is
 * on, with a local player as the camera and panels registered in a client level. Config values are
 * written into the spec and take effect only after a load event is fired. Cleanup restores the
 * defaults, reloads them and drops the camera, so static state does not carry over between tests.
 */
package org.quatelor.stellarcreateoptimization.client.factorypanel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

class FactoryPanelFilterItemRenderPolicyTest {
    /**
     * One level holds both the camera player and the panels, so they count as being in the same
     * level.
     */
    private final ClientLevel level = new ClientLevel();

    @AfterEach
    void reset() {
        StellarClientConfig.SPEC.resetToDefaults();
        reload();
        Minecraft.getInstance().setCameraEntity(null);
    }

    @Test
    void lossyModeThinsFilterIconsByDistanceBand() {
        Minecraft.getInstance().setCameraEntity(new LocalPlayer(level));
        FactoryPanelBlockEntity far = panel(level, new BlockPos(100, 0, 0));
        FactoryPanelBlockEntity mid = panel(level, new BlockPos(30, 0, 0));
        FactoryPanelBlockEntity near = panel(level, new BlockPos(10, 0, 0));
        // Lossy rendering is off by default, so even the panel 100 blocks away renders.
        assertFalse(FactoryPanelFilterItemRenderPolicy.shouldSkip(far));

        set("lossyRendering", true);
        set("factoryPanelFilterItems.midPercent", 100);
        set("factoryPanelFilterItems.farPercent", 0);
        // Without this load event the new values would not be read.
        reload();
        // At 100 blocks the panel is in the far band, whose 0 percent drops it. At 30 blocks the
        // 100 percent mid band keeps it, and at 10 blocks the near band keeps it.
        assertTrue(FactoryPanelFilterItemRenderPolicy.shouldSkip(far));
        assertFalse(FactoryPanelFilterItemRenderPolicy.shouldSkip(mid));
        assertFalse(FactoryPanelFilterItemRenderPolicy.shouldSkip(near));

        set("factoryPanelFilterItems.midPercent", 0);
        reload();
        // With the mid share at 0, the 30-block panel is dropped while the 10-block one still
        // renders, so the near band does not use the mid share.
        assertTrue(FactoryPanelFilterItemRenderPolicy.shouldSkip(mid));
        assertFalse(FactoryPanelFilterItemRenderPolicy.shouldSkip(near));
        // Panels outside the camera's level always render.
        assertFalse(FactoryPanelFilterItemRenderPolicy.shouldSkip(panel(new ClientLevel(), new BlockPos(100, 0, 0))));
    }

    private static FactoryPanelBlockEntity panel(ClientLevel level, BlockPos pos) {
        FactoryPanelBlockEntity panel = new FactoryPanelBlockEntity(new BlockEntityType<>(), pos, new Block().defaultBlockState());
        // Registering the panel ties it to the given level, which is what the same-level check
        // compares.
        level.setBlockEntity(panel);
        return panel;
    }

    private static void set(String path, Object value) {
        // Looks the setting up by its dotted path in the spec and writes it there; nothing reads
        // it until reload runs.
        StellarClientConfig.SPEC.getValues().get(path).set(value);
    }

    private static void reload() {
        // Fires the loading event the config system sends, so StellarClientConfig rereads the
        // spec.
        StellarClientConfig.onConfigLoaded(new ModConfigEvent.Loading(
                new ModConfig(ModConfig.Type.CLIENT, StellarClientConfig.SPEC, "stellarcreateoptimization")));
    }
}
