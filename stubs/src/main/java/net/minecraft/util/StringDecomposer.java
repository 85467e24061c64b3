// Stand-in for Minecraft's StringDecomposer (net.minecraft.util): called members only; walks code points for real, without formatting codes.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public final class StringDecomposer {
    private StringDecomposer() {
    }

    public static boolean iterateFormatted(String text, Style style, FormattedCharSink sink) {
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            if (!sink.accept(index, style, codePoint)) {
                return false;
            }
            index += Character.charCount(codePoint);
        }
        return true;
    }
}
