// Stand-in for Create's ChainConveyorPackage (com.simibubi.create.content.kinetics.chainConveyor): called members only; fields held for real.
package com.simibubi.create.content.kinetics.chainConveyor;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class ChainConveyorPackage {
    public ItemStack item;
    public Vec3 worldPosition;
    private final ChainConveyorPackagePhysicsData physicsData = new ChainConveyorPackagePhysicsData();

    public ChainConveyorPackage(ItemStack item) {
        this.item = item;
    }

    public ChainConveyorPackagePhysicsData physicsData(LevelAccessor level) {
        return physicsData;
    }

    public static class ChainConveyorPackagePhysicsData {
        public Vec3 targetPos;
        public Vec3 prevTargetPos;
        public Vec3 pos;
        public Vec3 prevPos;
    }
}
