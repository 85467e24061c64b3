/*
 * Gives read access to a BufferBuilder's private vertex format through an accessor interface that
 * BufferBuilder instances can be cast to.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BufferBuilder.class)
public interface BufferBuilderFormatAccessor {

    @Accessor("format")
    VertexFormat stellar$getFormat();
}
