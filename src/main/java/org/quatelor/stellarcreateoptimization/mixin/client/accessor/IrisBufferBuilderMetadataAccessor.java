/*
 * Mixin accessor reading the Iris-related metadata fields on BufferBuilder: the current block
 * value, render type byte and local X, Y and Z position.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.accessor;

import com.mojang.blaze3d.vertex.BufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Priority 1100 is above Mixin's default of 1000, so this mixin is applied after default-priority
 * BufferBuilder mixins; remap is off on each accessor because these names are not game names.
 */
@Mixin(value = BufferBuilder.class, priority = 1100)
public interface IrisBufferBuilderMetadataAccessor {
    @Accessor(value = "currentBlock", remap = false)
    int stellar$getIrisCurrentBlock();

    @Accessor(value = "currentRenderType", remap = false)
    byte stellar$getIrisCurrentRenderType();

    @Accessor(value = "currentLocalPosX", remap = false)
    int stellar$getIrisCurrentLocalPosX();

    @Accessor(value = "currentLocalPosY", remap = false)
    int stellar$getIrisCurrentLocalPosY();

    @Accessor(value = "currentLocalPosZ", remap = false)
    int stellar$getIrisCurrentLocalPosZ();
}
