// Stand-in for Sodium's SpriteUtil (net.caffeinemc.mods.sodium.api.texture): called members only; marks nothing.
package net.caffeinemc.mods.sodium.api.texture;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteUtil {
    SpriteUtil INSTANCE = sprite -> {
    };

    void markSpriteActive(TextureAtlasSprite sprite);
}
