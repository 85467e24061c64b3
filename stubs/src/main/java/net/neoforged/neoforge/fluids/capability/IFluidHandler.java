// Stand-in for NeoForge's IFluidHandler (net.neoforged.neoforge.fluids.capability): named in signatures only.
package net.neoforged.neoforge.fluids.capability;

public interface IFluidHandler {
}
