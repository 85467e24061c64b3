// Stand-in for Minecraft's Entity (net.minecraft.world.entity): called members only; stands at the origin.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getZ() {
        return position.z;
    }

    public boolean isInvisible() {
        return false;
    }

    /**
     * Always null here; the game's entity returns the level it is in.
     */
    public net.minecraft.world.level.Level level() {
        return null;
    }

    public net.minecraft.core.BlockPos blockPosition() {
        return net.minecraft.core.BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }
}
