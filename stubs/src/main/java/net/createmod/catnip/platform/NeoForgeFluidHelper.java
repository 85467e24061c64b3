// Stand-in for Catnip's NeoForge fluid helper (net.createmod.catnip.platform): called members only; no textures, white, unlit.
package net.createmod.catnip.platform;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.neoforged.neoforge.fluids.FluidStack;

public class NeoForgeFluidHelper {
    public TextureAtlasSprite getStillTextureOrMissing(FluidStack fluid) {
        return null;
    }

    public int getColor(FluidStack fluid, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos) {
        return 0xFFFFFFFF;
    }

    public int getLuminosity(FluidStack fluid) {
        return 0;
    }
}
