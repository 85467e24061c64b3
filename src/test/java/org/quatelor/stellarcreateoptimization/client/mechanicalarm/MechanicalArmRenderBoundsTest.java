/*
 * Checks the render bounds computed for a mechanical arm. An idle arm gets a fixed cube around its
 * block centre, while an arm holding an item gets its block grown by three in every direction. The
 * test arm supplies its render data through the accessor interface with fixed answers.
 */
package org.quatelor.stellarcreateoptimization.client.mechanicalarm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class MechanicalArmRenderBoundsTest {
    /** An arm carrying the render-data interface the arm mixin adds in game. */
    static final class Arm extends ArmBlockEntity implements MechanicalArmRenderDataAccess {
        /**
         * Returned by the held-item accessor; ItemStack.EMPTY means the arm carries nothing.
         */
        private final ItemStack held;

        Arm(BlockPos pos, ItemStack held) {
            super(null, pos, null);
            this.held = held;
        }

        @Override public ItemStack stellar$getHeldItem() { return held; }
        /**
         * The flags are off and every angle is zero, so between cases only the position and the
         * held item vary.
         */
        @Override public boolean stellar$isDancing() { return false; }
        @Override public boolean stellar$hasGoggles() { return false; }
        @Override public float stellar$getBaseAngle(float partialTicks) { return 0f; }
        @Override public float stellar$getLowerArmAngle(float partialTicks) { return 0f; }
        @Override public float stellar$getUpperArmAngle(float partialTicks) { return 0f; }
        @Override public float stellar$getHeadAngle(float partialTicks) { return 0f; }
        @Override public MechanicalArmRenderState stellar$getMechanicalArmRenderState() { return null; }
    }

    @Test
    void idleArmGetsTheMotionCubeAroundItsCentre() {
        // A block at the origin has its centre at 0.5, and the cube reaches 2.75 either way: 0.5 -
        // 2.75 = -2.25 and 0.5 + 2.75 = 3.25.
        assertEquals(new AABB(-2.25, -2.25, -2.25, 3.25, 3.25, 3.25),
                MechanicalArmRenderBounds.create(new Arm(BlockPos.ZERO, ItemStack.EMPTY)));
        // At 10, 0, -10 the centre is 10.5, 0.5, -9.5, giving 7.75 to 13.25, -2.25 to 3.25 and
        // -12.25 to -6.75.
        assertEquals(new AABB(7.75, -2.25, -12.25, 13.25, 3.25, -6.75),
                MechanicalArmRenderBounds.create(new Arm(new BlockPos(10, 0, -10), ItemStack.EMPTY)));
    }

    @Test
    void armHoldingAnItemReachesThreeBlocksPastEachFace() {
        // The block spans 0 to 1, so three past each face gives -3 to 4.
        assertEquals(new AABB(-3, -3, -3, 4, 4, 4),
                MechanicalArmRenderBounds.create(new Arm(BlockPos.ZERO, new ItemStack(new Item(), 1))));
    }
}
