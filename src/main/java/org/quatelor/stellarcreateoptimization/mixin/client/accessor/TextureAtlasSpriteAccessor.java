/*
 * Mixin that makes TextureAtlasSprite implement BeltSpriteRawUvAccess, returning the sprite's raw
 * u0 and v0 atlas coordinates, the minimum corner of its region.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.accessor;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.quatelor.stellarcreateoptimization.client.belt.BeltSpriteRawUvAccess;

@Mixin(TextureAtlasSprite.class)
public interface TextureAtlasSpriteAccessor extends BeltSpriteRawUvAccess {
    @Override
    @Accessor("u0")
    float stellar$getRawU0();

    @Override
    @Accessor("v0")
    float stellar$getRawV0();
}
