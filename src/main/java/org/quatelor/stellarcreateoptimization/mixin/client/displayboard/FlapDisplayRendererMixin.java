/*
 * Create's flap display renderSafe is hooked at three points, in order. A HEAD check can drop the
 * whole board during a shader shadow pass. A wrapper around the inherited kinetic renderSafe call
 * draws or culls the cog. An injector just after that call decides whether the text is culled or
 * drawn by DisplayBoardTextRenderer. DisplayBoardRenderState makes both cull decisions from the
 * block entity and the partial tick. The cog draw runs between enter and exit calls on two
 * bridges, whose state stays open only for the length of that draw.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.displayboard;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;
import com.simibubi.create.content.trains.display.FlapDisplayLayout;
import com.simibubi.create.content.trains.display.FlapDisplayRenderer;
import com.simibubi.create.content.trains.display.FlapDisplaySection;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.displayboard.DisplayBoardCogVboBridge;
import org.quatelor.stellarcreateoptimization.client.displayboard.DisplayBoardExtendedVertexBridge;
import org.quatelor.stellarcreateoptimization.client.displayboard.DisplayBoardRenderState;
import org.quatelor.stellarcreateoptimization.client.displayboard.DisplayBoardSectionRenderAccess;
import org.quatelor.stellarcreateoptimization.client.displayboard.DisplayBoardTextRenderer;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

/**
 * Culls a far or unseen controller's text and hidden cogs, scopes the cog draw for the cog VBO and
 * the bulk writer, and draws the text through the cached glyph path.
 */
@Mixin(value = FlapDisplayRenderer.class, remap = false)
public abstract class FlapDisplayRendererMixin {

    /**
     * Cancelling at HEAD skips the cog and the text together, since both hooks below sit inside
     * renderSafe.
     */
    @Inject(method = "renderSafe(Lcom/simibubi/create/content/trains/display/FlapDisplayBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$cullBoard(FlapDisplayBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // Text and cog stay out of shader shadows unless the option asks for them.
        if (ShadersModHelper.isRenderingShadowPass() && !StellarClientConfig.displayBoard().renderShaderShadows()) {
            ci.cancel();
        }
    }

    @WrapOperation(method = "renderSafe(Lcom/simibubi/create/content/trains/display/FlapDisplayBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntityRenderer;renderSafe(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
                    remap = false),
            require = 1, remap = false)
    private void stellar$renderCog(FlapDisplayRenderer renderer, KineticBlockEntity be, float partialTicks,
            PoseStack ms, MultiBufferSource buffer, int light, int overlay, Operation<Void> original) {
        // The wrapped call is made from FlapDisplayRenderer.renderSafe, so the cast relies on the
        // kinetic block entity passed on being that same display board.
        FlapDisplayBlockEntity board = (FlapDisplayBlockEntity) be;
        // Returning without calling original drops only the cog; the text injector after this call
        // still runs.
        if (DisplayBoardRenderState.shouldCullCog(board, partialTicks)) {
            return;
        }
        // Each enter reports whether it took effect, and only those that did are exited below, so
        // a bridge that declined is never closed.
        boolean cogVbo = DisplayBoardCogVboBridge.enter(board, true);
        boolean bulkWriter = DisplayBoardExtendedVertexBridge.enter(StellarClientConfig.displayBoard().extendedVertexWriter());
        // The exits run in reverse order of the enters, bulk writer first and cog VBO last. They
        // sit in finally, so a cog draw that throws still closes both bridges.
        try {
            original.call(renderer, be, partialTicks, ms, buffer, light, overlay);
        } finally {
            if (bulkWriter) {
                DisplayBoardExtendedVertexBridge.exit();
            }
            if (cogVbo) {
                DisplayBoardCogVboBridge.exit();
            }
        }
    }

    /**
     * After the cog: a culled controller draws no text. The cached text path casts every section to
     * the access interface, which exists only when the probe-gated section mixin applied, so the
     * first section is checked first.
     */
    @Inject(method = "renderSafe(Lcom/simibubi/create/content/trains/display/FlapDisplayBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntityRenderer;renderSafe(Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
                    shift = At.Shift.AFTER, remap = false),
            cancellable = true, require = 1, remap = false)
    private void stellar$renderCachedText(FlapDisplayBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // Operator precedence makes this cull || (access && render). A culled controller cancels
        // without drawing any text. Otherwise the cached path is tried only when the sections
        // carry the access interface, and a false from renderIfPossible leaves Create's own text
        // drawing to run.
        if (DisplayBoardRenderState.shouldCullController(be, partialTicks) || stellar$sectionsCarryAccess(be)
                && DisplayBoardTextRenderer.renderIfPossible(be, partialTicks, ms, buffer, light, overlay)) {
            // Cancelling here skips the part of renderSafe that follows the cog call.
            ci.cancel();
        }
    }

    /**
     * Lines are scanned in order, and only the first non-empty section list is judged; later
     * sections are taken to match it.
     */
    @Unique
    private static boolean stellar$sectionsCarryAccess(FlapDisplayBlockEntity be) {
        // A board with no sections draws nothing and casts nothing.
        for (FlapDisplayLayout line : be.getLines()) {
            List<FlapDisplaySection> sections = line.getSections();
            if (!sections.isEmpty()) {
                return sections.get(0) instanceof DisplayBoardSectionRenderAccess;
            }
        }
        // Example: a board whose lines all have empty section lists returns true here, so the
        // decision falls to renderIfPossible.
        return true;
    }
}
