/*
 * Draws the text of Create flap display boards straight from font glyphs, used only when the
 * config is enabled and the block entity is exactly FlapDisplayBlockEntity and is the controller.
 * renderIfPossible sets up the board transform, centers each line and walks its sections. Sections
 * that are not visually spinning reuse a CompiledSection glyph list stored on the section.
 * Spinning ones are drawn each frame through DynamicSink with the flap animation. Every render
 * type drawn with is recorded in a shared static map and flushed at the end when the buffer source
 * is immediate. onResourceReload bumps a generation counter that invalidates every compiled
 * section.
 */
package org.quatelor.stellarcreateoptimization.client.displayboard;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.trains.display.FlapDisplayBlock;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;
import com.simibubi.create.content.trains.display.FlapDisplayLayout;
import com.simibubi.create.content.trains.display.FlapDisplaySection;

import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.math.AngleHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.EmptyGlyph;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSink;
import net.minecraft.util.StringDecomposer;

import org.joml.Matrix4f;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.FontAccessor;

public final class DisplayBoardTextRenderer {
    /**
     * Render types touched during one renderIfPossible call, compared by identity, so their
     * batches can be ended after drawing; cleared at the start and end of each call and on reload.
     */
    private static final IdentityHashMap<RenderType, Boolean> USED_RENDER_TYPES = new IdentityHashMap<>();
    /**
     * Generation stamp copied into each CompiledSection; bumping it makes every existing cache
     * fail matches without visiting the sections.
     */
    private static long resourceGeneration = 1L;

    private DisplayBoardTextRenderer() {}

    /**
     * Returns false without drawing anything so the caller can use its normal rendering; returns
     * true once all lines have been drawn.
     */
    public static boolean renderIfPossible(
            FlapDisplayBlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        // The exact class comparison rejects subclasses of FlapDisplayBlockEntity, not only
        // unrelated types.
        if (!StellarClientConfig.displayBoard().enabled()
                || blockEntity.getClass() != FlapDisplayBlockEntity.class
                || !blockEntity.isController) {
            return false;
        }

        Font font = Minecraft.getInstance().font;
        // Default-font FontSet fetched through the accessor mixin; it supplies glyph lookups and
        // is also part of the cache key, compared by identity.
        FontSet fontSet = ((FontAccessor) font).stellar$invokeGetFontSet(Style.DEFAULT_FONT);
        List<FlapDisplayLayout> lines = blockEntity.getLines();
        int ticks = AnimationTickHolder.getTicks(blockEntity.getLevel());
        float renderTime = AnimationTickHolder.getRenderTime(blockEntity.getLevel());
        boolean paused = !blockEntity.isSpeedRequirementFulfilled();
        // One text unit is 1/32 block, so the 16-unit row step used later is half a block.
        float scale = 1.0F / 32.0F;

        USED_RENDER_TYPES.clear();
        poseStack.pushPose();
        // Rotates about the block center to the horizontal facing, then moves 3/16 block back
        // along z.
        TransformStack.of(poseStack)
                .center()
                .rotateYDegrees(AngleHelper.horizontalAngle(blockEntity.getBlockState().getValue(FlapDisplayBlock.HORIZONTAL_FACING)))
                .uncenter()
                .translate(0.0F, 0.0F, -3.0F / 16.0F);
        // Moves the origin to the board's top edge, scales to text units and flips y so that text
        // rows grow downward; the final z step is 0.5 units, which is 1/64 block.
        poseStack.translate(0.0F, 1.0F, 1.0F);
        poseStack.scale(scale, scale, scale);
        poseStack.scale(1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, 0.0F, 0.5F);

        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            List<FlapDisplaySection> sections = lines.get(lineIndex).getSections();
            int color = blockEntity.getLineColor(lineIndex);
            boolean glowing = blockEntity.isLineGlowing(lineIndex);

            poseStack.pushPose();
            float width = 0.0F;
            // Line width is each section's size plus 8 when it has a gap, else 1; the translate
            // after each section uses the same formula, so the two must change together.
            for (FlapDisplaySection section : sections) {
                DisplayBoardSectionRenderAccess access = access(section);
                width += section.getSize() + (access.stellar$hasGap() ? 8 : 1);
            }
            // xSize * 16 is the board's horizontal midpoint in text units. Example: xSize 2 and
            // width 40 give 32 - 20 + 1 = 13. The y of 4.5 lowers the text inside its row.
            poseStack.translate(blockEntity.xSize * 16 - width / 2.0F + 1.0F, 4.5F, 0.0F);

            for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
                FlapDisplaySection section = sections.get(sectionIndex);
                DisplayBoardSectionRenderAccess access = access(section);
                // The matrix is taken after the per-section translate, so glyph x values are
                // offsets from the section's start.
                Matrix4f pose = poseStack.last().pose();
                // Visually spinning sections take the per-frame animated path; all others take the
                // cached path.
                if (access.stellar$isVisuallySpinning()) {
                    renderDynamic(section, access, sectionIndex, lineIndex, ticks, renderTime, paused, fontSet, pose,
                            bufferSource, color, glowing, packedLight);
                } else {
                    renderStable(section, access, fontSet, pose, bufferSource, color, glowing, packedLight);
                }
                poseStack.translate(section.getSize() + (access.stellar$hasGap() ? 8 : 1), 0.0F, 0.0F);
            }

            // Popping returns to the line start; the following translate then moves the outer pose
            // down one row for the next line.
            poseStack.popPose();
            poseStack.translate(0.0F, 16.0F, 0.0F);
        }
        poseStack.popPose();

        // Only an immediate BufferSource can end batches here; with other sources the recorded
        // types are simply dropped.
        if (bufferSource instanceof MultiBufferSource.BufferSource immediateBufferSource) {
            for (RenderType renderType : USED_RENDER_TYPES.keySet()) {
                immediateBufferSource.endBatch(renderType);
            }
        }
        USED_RENDER_TYPES.clear();
        return true;
    }

    public static void onResourceReload() {
        // Wraps to 1 rather than overflowing to a negative value, so the counter stays positive.
        resourceGeneration = resourceGeneration == Long.MAX_VALUE ? 1L : resourceGeneration + 1L;
        USED_RENDER_TYPES.clear();
    }

    private static void renderStable(
            FlapDisplaySection section,
            DisplayBoardSectionRenderAccess access,
            FontSet fontSet,
            Matrix4f pose,
            MultiBufferSource bufferSource,
            int color,
            boolean glowing,
            int packedLight
    ) {
        // With the cache disabled the text goes through DynamicSink every frame, with lineIndex 0,
        // ticks 0 and paused set to true.
        if (!StellarClientConfig.displayBoard().stableTextCache()) {
            renderDynamicText(access.stellar$getDisplayText(), section, access, 0, 0, true, fontSet, pose, bufferSource,
                    color, glowing, packedLight);
            return;
        }

        String text = safeText(access.stellar$getDisplayText());
        Object cached = access.stellar$getCompiledDisplaySection();
        CompiledSection compiled;
        // A cache is reused only when the generation, font set identity, text content,
        // per-character flag and wide-flap flag all match; otherwise the section is recompiled and
        // the result stored on it.
        if (cached instanceof CompiledSection sectionCache
                && sectionCache.matches(resourceGeneration, fontSet, text, section.renderCharsIndividually(),
                access.stellar$usesWideFlaps())) {
            compiled = sectionCache;
        } else {
            compiled = compile(text, section.renderCharsIndividually(), access.stellar$usesWideFlaps(), fontSet);
            if (compiled != cached) {
                access.stellar$setCompiledDisplaySection(compiled);
            }
        }

        // A section compiled as dynamic, because of a scrambled style, cannot be drawn from fixed
        // glyphs and falls back to per-frame drawing.
        if (compiled.dynamic) {
            renderDynamicText(text, section, access, 0, 0, true, fontSet, pose, bufferSource, color, glowing, packedLight);
            return;
        }

        // Unpacks 0xRRGGBB into 0–1 channels. Example: 0xFF8000 gives 1.0, 128/255 ≈ 0.502 and
        // 0.0.
        float baseRed = ((color >> 16) & 255) / 255.0F;
        float baseGreen = ((color >> 8) & 255) / 255.0F;
        float baseBlue = (color & 255) / 255.0F;
        // Glowing lines get higher alpha and a fixed light value in place of the block's packed
        // light.
        float alpha = glowing ? 0.975F : 0.85F;
        int light = glowing ? 15728880 : packedLight;

        for (GlyphCommand command : compiled.commands) {
            float red = baseRed;
            float green = baseGreen;
            float blue = baseBlue;
            // A textColor of -1 is the marker compile writes when the style has no color, so the
            // line color is used.
            if (command.textColor >= 0) {
                red = ((command.textColor >> 16) & 255) / 255.0F;
                green = ((command.textColor >> 8) & 255) / 255.0F;
                blue = (command.textColor & 255) / 255.0F;
            }
            VertexConsumer consumer = bufferSource.getBuffer(command.renderType);
            USED_RENDER_TYPES.put(command.renderType, Boolean.TRUE);
            // y is 0 because the row's vertical offset is already in the pose.
            command.glyph.render(command.italic, command.x, 0.0F, pose, consumer, red, green, blue, alpha, light);
        }
    }

    /**
     * Draws a section whose flaps are animating, choosing the frame's text before handing it to
     * DynamicSink.
     */
    private static void renderDynamic(
            FlapDisplaySection section,
            DisplayBoardSectionRenderAccess access,
            int sectionIndex,
            int lineIndex,
            int ticks,
            float renderTime,
            boolean paused,
            FontSet fontSet,
            Matrix4f pose,
            MultiBufferSource bufferSource,
            int color,
            boolean glowing,
            int packedLight
    ) {
        String text = safeText(access.stellar$getDisplayText());
        String[] options = access.stellar$getCyclingOptions();
        boolean[] spinning = access.stellar$getSpinningFlaps();
        // Whole-section spinning shows one option string that changes every 3 ticks, with each
        // section offset by 13. Example: ticks 30, sectionIndex 1 and 5 options give floorMod(10 +
        // 13, 5) = 3.
        if (!section.renderCharsIndividually() && spinning.length > 0 && spinning[0] && options != null && options.length > 0) {
            text = options[Math.floorMod(ticks / 3 + sectionIndex * 13, options.length)];
        }
        renderDynamicText(text, section, access, lineIndex, ticks, paused, fontSet, pose, bufferSource, color, glowing,
                packedLight, renderTime);
    }

    /**
     * Overload for callers without a render time; it passes 0 for renderTime.
     */
    private static void renderDynamicText(
            String text,
            FlapDisplaySection section,
            DisplayBoardSectionRenderAccess access,
            int lineIndex,
            int ticks,
            boolean paused,
            FontSet fontSet,
            Matrix4f pose,
            MultiBufferSource bufferSource,
            int color,
            boolean glowing,
            int packedLight
    ) {
        renderDynamicText(text, section, access, lineIndex, ticks, paused, fontSet, pose, bufferSource, color, glowing,
                packedLight, 0.0F);
    }

    private static void renderDynamicText(
            String text,
            FlapDisplaySection section,
            DisplayBoardSectionRenderAccess access,
            int lineIndex,
            int ticks,
            boolean paused,
            FontSet fontSet,
            Matrix4f pose,
            MultiBufferSource bufferSource,
            int color,
            boolean glowing,
            int packedLight,
            float renderTime
    ) {
        // A fresh sink per call, so x starts at 0 for every section.
        DynamicSink sink = new DynamicSink(section, access, lineIndex, ticks, renderTime, paused, fontSet, pose,
                bufferSource, color, glowing, packedLight);
        StringDecomposer.iterateFormatted(safeText(text), Style.EMPTY, sink);
    }

    /**
     * Builds a CompiledSection stamped with the current generation from the text's glyph commands.
     */
    private static CompiledSection compile(String text, boolean individual, boolean wideFlaps, FontSet fontSet) {
        // Blank text compiles to an empty, non-dynamic command list, so nothing is drawn and
        // nothing is recompiled while the text stays the same.
        if (text.isBlank()) {
            return new CompiledSection(resourceGeneration, fontSet, text, individual, wideFlaps, false, new GlyphCommand[0]);
        }

        CompiledSink sink = new CompiledSink(fontSet, individual, wideFlaps);
        // iterateFormatted returns false when the sink rejects a character, which CompiledSink
        // does on a scrambled style; either signal marks the section dynamic.
        boolean complete = StringDecomposer.iterateFormatted(text, Style.EMPTY, sink);
        return new CompiledSection(resourceGeneration, fontSet, text, individual, wideFlaps, !complete || sink.dynamic,
                sink.commands.toArray(GlyphCommand[]::new));
    }

    private static DisplayBoardSectionRenderAccess access(FlapDisplaySection section) {
        return (DisplayBoardSectionRenderAccess) section;
    }

    private static String safeText(String text) {
        return text == null ? "" : text;
    }

    /**
     * Glyphs are always drawn in the normal display mode.
     */
    private static RenderType renderTypeOf(BakedGlyph glyph) {
        return glyph.renderType(Font.DisplayMode.NORMAL);
    }

    /**
     * Cached glyph layout for one section's text, kept on the section through the access
     * interface.
     */
    private record CompiledSection(
            long generation,
            FontSet fontSet,
            String text,
            boolean individual,
            boolean wideFlaps,
            boolean dynamic,
            GlyphCommand[] commands
    ) {
        private boolean matches(long expectedGeneration, FontSet expectedFontSet, String expectedText, boolean expectedIndividual,
                                boolean expectedWideFlaps) {
            // Font set is compared by reference, and text by content.
            return generation == expectedGeneration
                    && fontSet == expectedFontSet
                    && text.equals(expectedText)
                    && individual == expectedIndividual
                    && wideFlaps == expectedWideFlaps;
        }
    }

    /**
     * One positioned glyph draw; x is the offset within the section, and textColor is the style's
     * RGB or -1 when the style sets none.
     */
    private record GlyphCommand(BakedGlyph glyph, RenderType renderType, boolean italic, float x, int textColor) {}

    private static final class CompiledSink implements FormattedCharSink {
        private final FontSet fontSet;
        private final boolean individual;
        /**
         * Fixed character cell width when characters are laid out individually: 9 for wide flaps,
         * else 7.
         */
        private final float standardWidth;
        private final List<GlyphCommand> commands = new ArrayList<>();
        private boolean dynamic;
        private float x;

        private CompiledSink(FontSet fontSet, boolean individual, boolean wideFlaps) {
            this.fontSet = fontSet;
            this.individual = individual;
            this.standardWidth = wideFlaps ? 9.0F : 7.0F;
        }

        @Override
        public boolean accept(int charIndex, Style style, int glyphCode) {
            // Scrambled glyphs change every frame, so compiling stops here and the whole section
            // is redrawn dynamically.
            if (style.isObfuscated()) {
                dynamic = true;
                return false;
            }

            GlyphInfo glyphInfo = fontSet.getGlyphInfo(glyphCode, false);
            float glyphWidth = glyphInfo.getAdvance(false);
            if (individual) {
                // In per-character mode the glyph is centered in its cell. Example: cell 7 and
                // advance 5 give x += 1 before drawing and x += 6 after, so the character takes
                // exactly 7 units.
                x += (standardWidth - glyphWidth) / 2.0F;
            }

            BakedGlyph glyph = fontSet.getGlyph(glyphCode);
            // Empty glyphs add no command but still advance x.
            if (!(glyph instanceof EmptyGlyph)) {
                TextColor color = style.getColor();
                commands.add(new GlyphCommand(glyph, renderTypeOf(glyph), style.isItalic(), x,
                        color == null ? -1 : color.getValue()));
            }

            // Advance for the next character: the rest of the fixed cell in per-character mode,
            // otherwise the glyph's own advance.
            x += individual ? standardWidth - (standardWidth - glyphWidth) / 2.0F : glyphWidth;
            return true;
        }
    }

    private static final class DynamicSink implements FormattedCharSink {
        private final FlapDisplaySection section;
        private final DisplayBoardSectionRenderAccess access;
        private final int lineIndex;
        private final int ticks;
        private final float renderTime;
        private final boolean paused;
        private final FontSet fontSet;
        private final Matrix4f pose;
        private final MultiBufferSource bufferSource;
        private final float baseRed;
        private final float baseGreen;
        private final float baseBlue;
        private final float alpha;
        private final int light;
        private float x;

        private DynamicSink(FlapDisplaySection section, DisplayBoardSectionRenderAccess access, int lineIndex, int ticks,
                            float renderTime, boolean paused, FontSet fontSet, Matrix4f pose, MultiBufferSource bufferSource,
                            int color, boolean glowing, int packedLight) {
            this.section = section;
            this.access = access;
            this.lineIndex = lineIndex;
            // Pausing freezes ticks and renderTime at 0, so the animation holds a fixed phase.
            this.ticks = paused ? 0 : ticks;
            this.renderTime = paused ? 0.0F : renderTime;
            this.paused = paused;
            this.fontSet = fontSet;
            this.pose = pose;
            this.bufferSource = bufferSource;
            this.alpha = glowing ? 0.975F : 0.85F;
            this.baseRed = ((color >> 16) & 255) / 255.0F;
            this.baseGreen = ((color >> 8) & 255) / 255.0F;
            this.baseBlue = (color & 255) / 255.0F;
            this.light = glowing ? 15728880 : packedLight;
        }

        @Override
        public boolean accept(int charIndex, Style style, int glyphCode) {
            float dim = 1.0F;
            // Spinning flags and options are read again for every character from the section.
            boolean[] spinning = access.stellar$getSpinningFlaps();
            String[] options = access.stellar$getCyclingOptions();

            // Per-character spinning uses the flag at charIndex, clamped to the last flag when the
            // text is longer than the array.
            if (section.renderCharsIndividually()
                    && spinning.length > 0
                    && spinning[Math.min(charIndex, spinning.length - 1)]
                    && options != null
                    && options.length > 0) {
                // Speed is the divisor for render time: 1.75 when the spinning tick count is
                // between 6 and 19, else 2.5, so that range cycles faster.
                float speed = access.stellar$getSpinningTicks() > 5 && access.stellar$getSpinningTicks() < 20 ? 1.75F : 2.5F;
                // Per-character and per-line offsets keep neighbouring flaps out of phase. The
                // integer part picks the option and the fraction picks the glyph: 12.3 shows the
                // option's first character, 12.6 gives code 45 and 12.8 gives code 95. When
                // paused, the option character is always used.
                float cycle = renderTime / speed + charIndex * 16.83F + lineIndex * 0.75F;
                float partial = cycle % 1.0F;
                char cyclingGlyph = options[Math.floorMod((int) cycle, options.length)].charAt(0);
                glyphCode = paused ? cyclingGlyph : (partial > 0.5F ? (partial > 0.75F ? 95 : 45) : cyclingGlyph);
                dim = 0.75F;
            }

            GlyphInfo glyphInfo = fontSet.getGlyphInfo(glyphCode, false);
            float glyphWidth = glyphInfo.getAdvance(false);

            // Whole-section spinning on a 3-tick cycle: on phases 0 and 2, glyphs with advance 6
            // or 1 are swapped for fixed codes and dimmed; phase 1 draws the real glyph at full
            // brightness.
            if (!section.renderCharsIndividually() && spinning.length > 0 && spinning[0]) {
                if (ticks % 3 == 0) {
                    glyphCode = glyphWidth == 6.0F ? 45 : glyphWidth == 1.0F ? 39 : glyphCode;
                }
                if (ticks % 3 == 2) {
                    glyphCode = glyphWidth == 6.0F ? 95 : glyphWidth == 1.0F ? 46 : glyphCode;
                }
                if (ticks % 3 != 1) {
                    dim = 0.75F;
                }
            }

            // A scrambled style draws a random glyph matching this glyph's info, except for code
            // 32, which keeps its normal glyph.
            BakedGlyph glyph = style.isObfuscated() && glyphCode != 32
                    ? fontSet.getRandomGlyph(glyphInfo)
                    : fontSet.getGlyph(glyphCode);
            // Dimming scales only the line color; a style color replaces it and is not dimmed.
            float red = baseRed * dim;
            float green = baseGreen * dim;
            float blue = baseBlue * dim;
            TextColor textColor = style.getColor();
            if (textColor != null) {
                int value = textColor.getValue();
                red = ((value >> 16) & 255) / 255.0F;
                green = ((value >> 8) & 255) / 255.0F;
                blue = (value & 255) / 255.0F;
            }

            // Same cell layout as CompiledSink, so animated and cached sections line up.
            float standardWidth = access.stellar$usesWideFlaps() ? 9.0F : 7.0F;
            if (section.renderCharsIndividually()) {
                x += (standardWidth - glyphWidth) / 2.0F;
            }

            if (!(glyph instanceof EmptyGlyph)) {
                RenderType renderType = renderTypeOf(glyph);
                VertexConsumer consumer = bufferSource.getBuffer(renderType);
                USED_RENDER_TYPES.put(renderType, Boolean.TRUE);
                glyph.render(style.isItalic(), x, 0.0F, pose, consumer, red, green, blue, alpha, light);
            }

            // Same advance rule as CompiledSink: the rest of the fixed cell in per-character mode,
            // otherwise the glyph's own advance.
            x += section.renderCharsIndividually() ? standardWidth - (standardWidth - glyphWidth) / 2.0F : glyphWidth;
            return true;
        }
    }
}
