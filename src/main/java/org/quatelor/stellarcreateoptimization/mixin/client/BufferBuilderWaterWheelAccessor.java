package org.quatelor.stellarcreateoptimization.mixin.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes BufferBuilder's private vertex format field through an accessor.
 */
@Mixin(BufferBuilder.class)
public interface BufferBuilderWaterWheelAccessor {
	// remap = true lets the Mojang field name be remapped for the production mappings.
	@Accessor(value = "format", remap = true)
	VertexFormat stellar$getBufferFormat();
}
