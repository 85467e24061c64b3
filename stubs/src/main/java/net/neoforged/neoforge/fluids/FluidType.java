// Stand-in for NeoForge's FluidType (net.neoforged.neoforge.fluids): light level only.
package net.neoforged.neoforge.fluids;

public class FluidType {
    public boolean isLighterThanAir() {
        return false;
    }

    public int getLightLevel(FluidStack stack) {
        return 0;
    }
}