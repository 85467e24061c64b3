// Stand-in for Minecraft's Fluid (net.minecraft.world.level.material): its NeoForge fluid type.
package net.minecraft.world.level.material;

import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    public FluidType getFluidType() {
        return new FluidType();
    }
}