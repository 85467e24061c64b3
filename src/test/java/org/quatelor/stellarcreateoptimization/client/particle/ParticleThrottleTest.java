/*
 * Checks the particle throttle. Each channel has its own per-tick cap, a group can cost more than
 * one, and the kept share depends on the distance band from the camera. Sampling is a stable
 * function of the position and two longs. Cleanup drops the camera and clears the static counters.
 */
package org.quatelor.stellarcreateoptimization.client.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ParticleThrottleTest {
    /**
     * Supplies the cap, the near and mid band limits in blocks, and the share kept in each band.
     */
    private record Settings(int maxPerTick, int nearDistance, int midDistance, int nearPercent, int midPercent,
                            int farPercent) implements ParticleThrottle.Settings {
    }

    @AfterEach
    void reset() {
        Minecraft.getInstance().setCameraEntity(null);
        ParticleThrottle.clear();
    }

    @Test
    void eachChannelAdmitsItsCapPerGameTime() {
        ClientLevel level = new ClientLevel();
        // A cap of 3 with every share at 100, so only the cap limits admission.
        Settings settings = new Settings(3, 16, 32, 100, 100, 100);
        for (int i = 0; i < 3; i++) {
            assertTrue(ParticleThrottle.allow(level, ParticleThrottle.Channel.CRUSHING_WHEEL, i, 0, 0, settings, 1L));
        }
        // The fourth crushing-wheel request in the same game time is refused, while steam jets
        // still have a budget of their own.
        assertFalse(ParticleThrottle.allow(level, ParticleThrottle.Channel.CRUSHING_WHEEL, 9, 0, 0, settings, 1L));
        assertTrue(ParticleThrottle.allow(level, ParticleThrottle.Channel.STEAM_JET, 9, 0, 0, settings, 1L));

        // A new game time resets the counters.
        level.tickTime();
        // A group costing 2 fits once; a second would pass the cap, and a cost above it never fits.
        assertTrue(ParticleThrottle.allow(level, ParticleThrottle.Channel.CRUSHING_WHEEL, 0, 0, 0, settings, 1L, 2));
        // A cost of 2 fits under the cap of 3, but a second cost-2 group would bring the total to
        // 4.
        assertFalse(ParticleThrottle.allow(level, ParticleThrottle.Channel.CRUSHING_WHEEL, 1, 0, 0, settings, 1L, 2));
        // A cost of 4 exceeds the cap of 3, so it fails even though steam jets have spent nothing
        // this tick.
        assertFalse(ParticleThrottle.allow(level, ParticleThrottle.Channel.STEAM_JET, 1, 0, 0, settings, 1L, 4));
        // A cap of 0 refuses everything.
        assertFalse(ParticleThrottle.allow(level, ParticleThrottle.Channel.STEAM_JET, 1, 0, 0,
                new Settings(0, 16, 32, 100, 100, 100), 1L));
    }

    @Test
    void distanceBandsPickThePercentFromTheCamera() {
        ClientLevel level = new ClientLevel();
        Entity camera = new Entity();
        Minecraft.getInstance().setCameraEntity(camera);
        // The near band, up to 16 blocks, keeps everything; the mid band, up to 32, and the far
        // band beyond it keep nothing.
        Settings settings = new Settings(1000, 16, 32, 100, 0, 0);
        assertTrue(ParticleThrottle.allow(level, ParticleThrottle.Channel.STEAM_JET, 10, 0, 0, settings, 1L));
        assertFalse(ParticleThrottle.allow(level, ParticleThrottle.Channel.STEAM_JET, 20, 0, 0, settings, 1L));
        camera.setPos(20, 0, 0);
        // With the camera at x 20, the same particle is at distance 0, inside the near band.
        assertTrue(ParticleThrottle.allow(level, ParticleThrottle.Channel.STEAM_JET, 20, 0, 0, settings, 1L));
        // From the camera at 20, 0, 0, the point 20, 5, 0 is 5 away, within 8, while 40, 0, 0 is
        // 20 away.
        assertTrue(ParticleThrottle.isWithinCameraDistance(20, 5, 0, 8));
        assertFalse(ParticleThrottle.isWithinCameraDistance(40, 0, 0, 8));
    }

    @Test
    void samplingIsStablePerPositionAndTime() {
        // A 0 percent share never passes, and 100 percent always does.
        assertFalse(ParticleThrottle.passesDeterministicSample(1, 2, 3, 5L, 0, 7L));
        assertTrue(ParticleThrottle.passesDeterministicSample(1, 2, 3, 5L, 100, 7L));
        assertEquals(ParticleThrottle.deterministicValue(1, 2, 3, 5L, 7L),
                ParticleThrottle.deterministicValue(1, 2, 3, 5L, 7L));

        int passed = 0;
        for (int i = 0; i < 1000; i++) {
            boolean first = ParticleThrottle.passesDeterministicSample(i, 64, -i, 5L, 30, 7L);
            assertEquals(first, ParticleThrottle.passesDeterministicSample(i, 64, -i, 5L, 30, 7L));
            passed += first ? 1 : 0;
        }
        // With a 30 percent share, between 230 and 370 of the 1000 positions pass.
        assertTrue(passed > 230 && passed < 370, "about 30 percent pass: " + passed);
    }
}
