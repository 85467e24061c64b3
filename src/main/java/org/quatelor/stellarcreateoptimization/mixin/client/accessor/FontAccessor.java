/*
 * Mixin invoker exposing Font's private getFontSet, which looks up the FontSet for a given
 * resource location.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.accessor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Font.class)
public interface FontAccessor {
    @Invoker("getFontSet")
    FontSet stellar$invokeGetFontSet(ResourceLocation resourceLocation);
}
