/*
 * Single-threaded static state that tracks nested chute and depot block-entity renders and the
 * item renders inside them, so capture happens only for the intended item. Every begin must be
 * paired with its end, because the depth counters alone decide when clear resets the state. Only
 * the outermost root sets the kind. A depot also registers each item through beginDepotItem before
 * rendering it. beginItem records the model only when root and item are both at depth one and
 * every match check passes. canCaptureBuffer and canCapture then gate capture.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

/**
 * Tracks the chute or depot render in progress so that its item render can be captured.
 */
public final class ChuteItemRenderScope {
    private static final int CHUTE = 1;
    private static final int DEPOT = 2;

    /**
     * rootKind stays 0 when the outermost root was rejected, which disables capture for its whole
     * subtree.
     */
    private static int rootDepth;
    private static int rootKind;
    private static int itemDepth;
    private static ItemStack expectedStack;
    private static BakedModel expectedModel;
    private static BakedModel renderingModel;

    private ChuteItemRenderScope() {
    }

    public static void beginChute(ChuteBlockEntity chute) {
        // The depth increments even when the chute is rejected, keeping endRoot balanced.
        if (rootDepth++ != 0) return;
        if (chute.getClass() != ChuteBlockEntity.class
                || !ChuteShaderFallbackRenderer.isExtendedItemOptimizationActive()
                || !ChuteItemModelCache.hasStableRenderFeatures(chute.getItem())) return;

        rootKind = CHUTE;
        expectedStack = chute.getItem();
    }

    public static void beginDepot(DepotBlockEntity depot, boolean stockRenderer) {
        if (rootDepth++ != 0) return;

        // Depot capture runs only for the stock renderer on the client's own level, and only while
        // a shader pack is active outside the shadow pass.
        if (!stockRenderer || !StellarClientConfig.depotItemInstancingEnabled()
                || depot.getClass() != DepotBlockEntity.class || depot.isVirtual() || depot.isRemoved()
                || depot.getLevel() == null || depot.getLevel() != Minecraft.getInstance().level
                || !ShadersModHelper.isShaderPackInUse() || ShadersModHelper.isRenderingShadowPass()) return;

        rootKind = DEPOT;
    }

    public static void endRoot() {
        if (--rootDepth == 0) clear();
    }

    public static boolean beginDepotItem(ItemStack stack, BakedModel model) {
        // Refuses when a depot item is already registered, so at most one expected stack exists at
        // a time.
        if (rootDepth != 1 || rootKind != DEPOT || itemDepth != 0 || expectedStack != null) return false;
        expectedStack = stack;
        expectedModel = model;
        return true;
    }

    public static void endDepotItem() {
        expectedStack = null;
        expectedModel = null;
    }

    public static boolean hasRoot() {
        return rootDepth != 0;
    }

    public static void beginItem(ItemStack stack, ItemDisplayContext context, boolean leftHand, BakedModel model) {
        // Nested item renders raise the depth but only the outermost one can record a model.
        if (++itemDepth != 1) return;
        // Chutes do not compare the model (expectedModel stays null for them); depots require the
        // same model instance they registered.
        if (rootDepth != 1 || rootKind == 0 || stack != expectedStack || context != ItemDisplayContext.FIXED
                || leftHand || rootKind != CHUTE && model != expectedModel
                || model.getClass() != SimpleBakedModel.class
                || !ChuteItemModelCache.hasStableRenderFeatures(stack)) return;

        renderingModel = model;
    }

    public static void endItem() {
        if (--itemDepth == 0) renderingModel = null;
    }

    public static boolean canCaptureBuffer() {
        return rootDepth == 1 && itemDepth == 1 && renderingModel != null;
    }

    public static boolean canCapture(BakedModel model, ItemStack stack) {
        // Both checks compare by identity, so an equal but different stack or model does not
        // qualify.
        return canCaptureBuffer() && model == renderingModel && stack == expectedStack;
    }

    public static boolean isDepot() {
        return rootKind == DEPOT;
    }

    public static void clear() {
        rootDepth = rootKind = itemDepth = 0;
        expectedStack = null;
        renderingModel = expectedModel = null;
    }
}
