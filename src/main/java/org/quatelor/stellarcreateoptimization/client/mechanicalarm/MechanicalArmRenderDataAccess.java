/*
 * Accessor exposing an arm's held item, dancing and goggle flags, interpolated joint angles and
 * cached render state to the optimized renderer and bounds code.
 */
package org.quatelor.stellarcreateoptimization.client.mechanicalarm;

import net.minecraft.world.item.ItemStack;

public interface MechanicalArmRenderDataAccess {

    ItemStack stellar$getHeldItem();

    boolean stellar$isDancing();

    boolean stellar$hasGoggles();

    float stellar$getBaseAngle(float partialTicks);

    float stellar$getLowerArmAngle(float partialTicks);

    float stellar$getUpperArmAngle(float partialTicks);

    float stellar$getHeadAngle(float partialTicks);

    MechanicalArmRenderState stellar$getMechanicalArmRenderState();

}
