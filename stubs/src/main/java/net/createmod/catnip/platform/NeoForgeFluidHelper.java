// Stand-in for Catnip's NeoForge fluid helper (net.createmod.catnip.platform): called members only; no textures, white, unlit.
package net.createmod.catnip.platform;

import javax.annotation.Nullable;

import net.createmod.catnip.platform.services.ModFluidHelper;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.neoforged.neoforge.fluids.FluidStack;

public class NeoForgeFluidHelper implements ModFluidHelper<FluidStack> {
    @Override
    public int getColor(FluidStack fluid, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos) {
        // Catnip returns the fluid's client tint, so coloured fluids come out white here.
        return 0xFFFFFFFF;
    }

    @Override
    public int getLuminosity(FluidStack fluid) {
        return 0;
    }

    @Override
    public TextureAtlasSprite getStillTexture(FluidStack fluid) {
        return null;
    }
}
