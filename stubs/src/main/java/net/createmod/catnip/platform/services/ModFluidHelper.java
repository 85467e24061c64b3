// Stand-in for Catnip's ModFluidHelper (net.createmod.catnip.platform.services): the platform's fluid helper, R its fluid stack type; called members only.
package net.createmod.catnip.platform.services;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public interface ModFluidHelper<R> {
    int getColor(R fluid, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos);

    int getLuminosity(R fluid);

    @Nullable
    TextureAtlasSprite getStillTexture(R fluid);

    // No atlas here, so no missing sprite to fall back to.
    default TextureAtlasSprite getStillTextureOrMissing(R fluid) {
        return getStillTexture(fluid);
    }
}
