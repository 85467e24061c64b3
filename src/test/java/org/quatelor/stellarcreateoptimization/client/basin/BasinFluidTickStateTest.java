/*
 * Tests when a basin's fluid tank tick may be skipped, and when BasinFluidVertexWriter takes its
 * translation shortcut. A state is built the way the segment mixin builds it: each segment's
 * fluid-level LerpedFloat is registered with wrapLinear against the tank, then bind collects those
 * records into a BasinFluidTickState. Its canSkip is then asked after levels move or settle.
 */
package org.quatelor.stellarcreateoptimization.client.basin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.fluid.SmartFluidTankBehaviour;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class BasinFluidTickStateTest {
    /**
     * A two-segment input tank on a basin entity built without a level or state; getTanks()[1]
     * below relies on the second segment.
     */
    private final SmartFluidTankBehaviour tank = new SmartFluidTankBehaviour(SmartFluidTankBehaviour.INPUT,
            new BasinBlockEntity(null, BlockPos.ZERO, null), 2, 1000, true);

    /** Does what the segment mixin does in each segment constructor. */
    private BasinFluidTickState bindTank() {
        for (SmartFluidTankBehaviour.TankSegment segment : tank.getTanks()) {
            BasinFluidTickState.wrapLinear(segment.getFluidLevel(), tank);
        }
        return BasinFluidTickState.bind(tank);
    }

    @Test
    void settledLevelsSkipTheTankTick() {
        BasinFluidTickState state = bindTank();
        assertNotNull(state);
        assertTrue(state.canSkip(tank));
    }

    @Test
    void aMovingLevelTicksUntilItSettlesAgain() {
        BasinFluidTickState state = bindTank();
        LerpedFloat level = tank.getTanks()[1].getFluidLevel();
        // From a zero level, a linear chase toward 0.5 at 0.25 per tick takes two ticks to arrive
        // (0.25, then 0.5).
        level.chase(0.5, 0.25, LerpedFloat.Chaser.LINEAR);
        assertFalse(state.canSkip(tank));
        tank.tick();
        tank.tick();
        // Reached the target, but the previous value still differs for one more tick.
        assertFalse(state.canSkip(tank));
        tank.tick();
        assertTrue(state.canSkip(tank));
        // A direct jump with no chase also counts as movement.
        level.setValue(0.25);
        assertFalse(state.canSkip(tank));
    }

    @Test
    void untrackedOrReleasedTanksNeverSkip() {
        // Nothing has been wrapped for this tank yet, so there is nothing to bind.
        assertNull(BasinFluidTickState.bind(tank));
        BasinFluidTickState state = bindTank();
        state.unbind();
        assertFalse(state.canSkip(tank));
        // Binding takes the recorded floats; a second bind finds none.
        assertNull(BasinFluidTickState.bind(tank));
    }

    @Test
    void onlyAPureTranslationWithNonNegativeMinimaTakesTheShortcut() {
        BasinFluidVertexWriter.Geometry geometry = new BasinFluidVertexWriter.Geometry();
        geometry.xMinBits = Float.floatToRawIntBits(0.125f);
        geometry.yMinBits = Float.floatToRawIntBits(0.125f);
        geometry.zMinBits = Float.floatToRawIntBits(0.125f);
        assertTrue(BasinFluidVertexWriter.isTranslation(new Matrix4f().translation(1, 2, 3), geometry));
        assertFalse(BasinFluidVertexWriter.isTranslation(new Matrix4f().rotationY(0.5f), geometry));
        // -0.0f compares equal to 0.0f as a float, but its raw bits carry the sign bit, and the
        // shortcut refuses it.
        geometry.yMinBits = Float.floatToRawIntBits(-0.0f);
        assertFalse(BasinFluidVertexWriter.isTranslation(new Matrix4f().translation(1, 2, 3), geometry));
    }
}
