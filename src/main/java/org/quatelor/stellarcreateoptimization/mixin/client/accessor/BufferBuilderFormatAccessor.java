/*
 * Mixin accessor exposing the private vertex format, draw mode and vertex count of a
 * BufferBuilder, so other code can read them without reflection.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.accessor;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BufferBuilder.class)
public interface BufferBuilderFormatAccessor {
    @Accessor("format")
    VertexFormat stellar$getFormat();

    @Accessor("mode")
    VertexFormat.Mode stellar$getMode();

    @Accessor("vertices")
    int stellar$getVertexCount();
}
