// Stand-in for Catnip's NeoForgeCatnipServices (net.createmod.catnip.platform): called members only.
package net.createmod.catnip.platform;

import net.createmod.catnip.platform.services.ModFluidHelper;
import net.createmod.catnip.render.FluidRenderHelper;
import net.neoforged.neoforge.fluids.FluidStack;

public final class NeoForgeCatnipServices {
    public static final ModFluidHelper<FluidStack> FLUID_HELPER = new NeoForgeFluidHelper();
    public static final FluidRenderHelper<FluidStack> FLUID_RENDERER = new FluidRenderHelper<>();

    private NeoForgeCatnipServices() {
    }
}
