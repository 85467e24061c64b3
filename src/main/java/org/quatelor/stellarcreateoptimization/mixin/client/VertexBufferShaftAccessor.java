/*
 * Exposes a VertexBuffer's private index count and draw mode, and its private getIndexType method,
 * so outside code can read how the buffer's uploaded geometry is drawn.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(VertexBuffer.class)
public interface VertexBufferShaftAccessor {
    @Accessor(value = "indexCount", remap = true)
    int stellar$getIndexCount();

    @Accessor(value = "mode", remap = true)
    VertexFormat.Mode stellar$getMode();

    /**
     * This is an invoker because the index type comes from a method call rather than a field.
     */
    @Invoker(value = "getIndexType", remap = true)
    VertexFormat.IndexType stellar$getIndexType();
}
