/*
 * Classifies a vertex format as FULL when it begins with the NEW_ENTITY layout, NO_OVERLAY when it
 * begins with BLOCK, else UNSUPPORTED. NEW_ENTITY is tested first. Trailing extra elements are
 * accepted here; callers that copy raw bytes check the stride separately.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.List;

final class ChuteItemVertexFormat {
    private ChuteItemVertexFormat() {
    }

    static Layout classify(VertexFormat format) {
        if (hasPrefix(format, DefaultVertexFormat.NEW_ENTITY)) return Layout.FULL;
        if (hasPrefix(format, DefaultVertexFormat.BLOCK)) return Layout.NO_OVERLAY;
        return Layout.UNSUPPORTED;
    }

    private static boolean hasPrefix(VertexFormat format, VertexFormat prefix) {
        // Fails fast when the format is smaller than the prefix.
        if (format.getVertexSize() < prefix.getVertexSize()) return false;

        List<VertexFormatElement> elements = format.getElements();
        List<VertexFormatElement> prefixElements = prefix.getElements();
        if (elements.size() < prefixElements.size()) return false;

        for (int index = 0; index < prefixElements.size(); index++) {
            var element = prefixElements.get(index);
            // Each prefix element must match in order and sit at the same byte offset, so a shared
            // element at a shifted offset fails.
            if (!elements.get(index).equals(element) || format.getOffset(element) != prefix.getOffset(element)) {
                return false;
            }
        }
        return true;
    }

    enum Layout {
        FULL,
        NO_OVERLAY,
        UNSUPPORTED
    }
}
