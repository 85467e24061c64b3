package org.quatelor.stellarcreateoptimization.client.steamengine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quatelor.stellarcreateoptimization.client.particle.ParticleThrottle;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

class SteamJetParticleBudgetTest {
    @AfterEach
    void reset() {
        ParticleThrottle.clear();
        StellarClientConfig.SPEC.resetToDefaults();
        load();
    }

    @Test
    void theConfiguredSteamJetBudgetCapsEachTick() {
        set("steamJetParticles.maxPerTick", 2);
        set("steamJetParticles.nearPercent", 100);
        load();
        ClientLevel level = new ClientLevel();
        // No camera: every jet counts as near, so only the per-tick cap decides.
        assertTrue(allow(level, 0));
        assertTrue(allow(level, 1));
        assertFalse(allow(level, 2));
    }

    private static boolean allow(ClientLevel level, double x) {
        return ParticleThrottle.allow(level, ParticleThrottle.Channel.STEAM_JET, x, 64, 0,
                StellarClientConfig.steamJetParticles(), -6884282663029611473L);
    }

    private static void set(String path, Object value) {
        StellarClientConfig.SPEC.getValues().get(path).set(value);
    }

    private static void load() {
        StellarClientConfig.onConfigLoaded(new ModConfigEvent.Loading(
                new ModConfig(ModConfig.Type.CLIENT, StellarClientConfig.SPEC, "stellarcreateoptimization")));
    }
}
