// Stand-in for Minecraft's Style (net.minecraft.network.chat): called members only; colour and flags held for real.
package net.minecraft.network.chat;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class Style {
    public static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");
    public static final Style EMPTY = new Style(null, false, false);

    @Nullable
    private final TextColor color;
    private final boolean italic;
    private final boolean obfuscated;

    /**
     * Only this private constructor exists, so EMPTY is the sole style here; the game derives
     * further styles from it.
     */
    private Style(@Nullable TextColor color, boolean italic, boolean obfuscated) {
        this.color = color;
        this.italic = italic;
        this.obfuscated = obfuscated;
    }

    @Nullable
    public TextColor getColor() {
        return color;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isObfuscated() {
        return obfuscated;
    }
}
