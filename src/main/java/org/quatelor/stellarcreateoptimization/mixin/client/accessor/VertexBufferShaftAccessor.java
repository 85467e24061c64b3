/*
 * Mixin accessor for a VertexBuffer's index count and draw mode, plus an invoker for its private
 * getIndexType; an indexed draw of that buffer needs all three values.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.accessor;

import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(VertexBuffer.class)
public interface VertexBufferShaftAccessor {
    @Accessor("indexCount")
    int stellar$getIndexCount();

    @Accessor("mode")
    VertexFormat.Mode stellar$getMode();

    @Invoker("getIndexType")
    VertexFormat.IndexType stellar$getIndexType();
}
