// Stand-in for FluidLogistics' MechanicalFluidGunTargetConfig: one target, relative to the gun.
package com.yision.fluidlogistics.content.equipment.mechanicalFluidGun;

import net.minecraft.core.BlockPos;

public record MechanicalFluidGunTargetConfig(BlockPos relativePos) {
}
