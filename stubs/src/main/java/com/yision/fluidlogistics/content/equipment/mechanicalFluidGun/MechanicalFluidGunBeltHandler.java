// Stand-in for FluidLogistics' MechanicalFluidGunBeltHandler: the scan shape the plugin's probe recognizes as the
// legacy lookup (findProcessingAt walks BlockPos.betweenClosed around the belt); no belt work is ever active.
package com.yision.fluidlogistics.content.equipment.mechanicalFluidGun;

import com.simibubi.create.content.kinetics.belt.behaviour.BeltProcessingBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class MechanicalFluidGunBeltHandler {
    private final MechanicalFluidGunBlockEntity gun;

    public MechanicalFluidGunBeltHandler(MechanicalFluidGunBlockEntity gun) {
        this.gun = gun;
    }

    public boolean hasActiveBeltWorkAt(BlockPos beltPos) {
        return false;
    }

    public static BeltProcessingBehaviour findProcessingAt(Level level, BlockPos beltPos) {
        for (BlockPos pos : BlockPos.betweenClosed(beltPos.offset(-5, -5, -5), beltPos.offset(5, 5, 5))) {
            if (level.getBlockEntity(pos) instanceof MechanicalFluidGunBlockEntity gun && gun.targetsBeltPos(beltPos)) {
                return gun.beltProcessing();
            }
        }
        return null;
    }
}
