// Stand-in for Catnip's SpriteShiftEntry (net.createmod.catnip.render): an original and a target sprite.
package net.createmod.catnip.render;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class SpriteShiftEntry {
    private final TextureAtlasSprite original;
    private final TextureAtlasSprite target;

    public SpriteShiftEntry(TextureAtlasSprite original, TextureAtlasSprite target) {
        this.original = original;
        this.target = target;
    }

    public TextureAtlasSprite getOriginal() {
        return original;
    }

    public TextureAtlasSprite getTarget() {
        return target;
    }
}
