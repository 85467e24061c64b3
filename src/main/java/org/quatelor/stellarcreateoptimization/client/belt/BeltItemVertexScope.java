/*
 * Lets the optimised belt-item path write model quads straight into the vertex buffer, but only
 * when the current render fits a narrow set of cases. Each nested render call opens a scope with
 * push() and closes it with restore(). Each level checks that its parent reached the previous
 * stage: a belt scope becomes BELT, the item-render scope below it becomes ITEM, and the
 * model-list scope below that becomes QUADS. canWrite then accepts only the exact writer and pose
 * captured at that level. Iris, Sodium, the config, an active shader pack and a non-shadow pass
 * all gate the first stage.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.logistics.box.PackageItem;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.irisshaders.iris.vertices.IrisExtendedBufferBuilder;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.quatelor.stellarcreateoptimization.client.chute.ChuteItemExtendedVertexWriter;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class BeltItemVertexScope {

    /**
     * Evaluated once at class load. The fast path needs iris and sodium and stays off
     * whenever flerovium is loaded.
     */
    private static final boolean COMPATIBLE = ModList.get().isLoaded("iris")
            && ModList.get().isLoaded("sodium")
            && !ModList.get().isLoaded("flerovium");
    /**
     * Depths above 16 still count in depth but have no State, so current() and parent() return
     * null there: every prepare call does nothing and canWrite is false.
     */
    private static final int MAX_SCOPE_DEPTH = 16;
    private static final State[] SCOPES = new State[MAX_SCOPE_DEPTH];
    /**
     * Count of open scopes, including any past MAX_SCOPE_DEPTH; static and shared by every caller.
     */
    private static int depth;

    private BeltItemVertexScope() {
    }

    public static boolean isScoped() {
        return depth != 0;
    }

    /**
     * Returns the old depth as the token to hand to restore(). The entered slot is cleared because
     * it may hold data from an earlier scope at that depth. Example: with depth 0 it clears
     * SCOPES[0], sets depth to 1 and returns 0.
     */
    public static int push() {
        int previousDepth = depth;
        depth++;
        if (previousDepth < SCOPES.length) {
            SCOPES[previousDepth].clear();
        }
        return previousDepth;
    }

    /**
     * Pops every scope above previousDepth and clears each tracked slot, so inner pushes left
     * unbalanced are also unwound. A token at or above the current depth does nothing.
     */
    public static void restore(int previousDepth) {
        while (depth > previousDepth) {
            depth--;
            if (depth < SCOPES.length) {
                SCOPES[depth].clear();
            }
        }
    }

    /**
     * Any failed check leaves the stage at NONE from push(), so the nested scopes below can never
     * qualify. The exact-class test rejects BeltBlockEntity subclasses.
     */
    public static void prepareBeltItem(BeltBlockEntity belt, boolean onContraption, ItemStack stack) {
        State state = current();
        if (state == null || !COMPATIBLE
                || !StellarClientConfig.beltItemRender().enabled()
                || belt.getClass() != BeltBlockEntity.class
                || onContraption
                || !BeltShaderPass.isShaderPackActive()
                || BeltShaderPass.isShadowPass()
                || !hasStableStack(stack)) {
            return;
        }

        state.stage = Stage.BELT;
        state.stack = stack;
    }

    /**
     * Runs one scope below the belt and promotes this scope to ITEM only when the stack and model
     * match exactly. Reference equality on the stack means a copy of the belt's stack fails.
     */
    public static void prepareItemRender(ItemRenderer renderer, ItemStack stack,
                                         ItemDisplayContext displayContext, boolean leftHand, BakedModel model) {
        State state = current();
        State parent = parent();
        // The parent stack must be the identical instance, and the model must be the very one the
        // renderer resolves for it through getItemModelShaper().getItemModel().
        if (state == null || parent == null || parent.stage != Stage.BELT || stack != parent.stack
                || displayContext != ItemDisplayContext.FIXED
                || leftHand
                || !hasStableStack(stack)
                || !isStableModel(model)
                || renderer.getItemModelShaper().getItemModel(stack) != model) {
            return;
        }

        state.stage = Stage.ITEM;
        state.stack = stack;
        state.model = model;
    }

    /**
     * Needs the parent at ITEM with the same stack and model instance, and an Iris builder in
     * ENTITY format with QUADS mode. Only then are the writer and pose captured for canWrite.
     */
    public static void prepareModelLists(BakedModel model, ItemStack stack, PoseStack poses, VertexConsumer consumer) {
        State state = current();
        State parent = parent();
        if (state == null || parent == null || parent.stage != Stage.ITEM || stack != parent.stack
                || model != parent.model
                || !(consumer instanceof BufferBuilder builder)
                || !(builder instanceof IrisExtendedBufferBuilder extended)
                || extended.iris$format() != IrisVertexFormats.ENTITY
                || extended.iris$mode() != VertexFormat.Mode.QUADS) {
            return;
        }

        VertexBufferWriter writer = VertexBufferWriter.tryOf(consumer);
        PoseStack.Pose matrices = poses.last();
        // tryOf yields null for consumers with no Sodium writer. Poses the chute writer cannot
        // handle also stay on the normal path.
        if (writer == null || !ChuteItemExtendedVertexWriter.supportsPose(matrices)) {
            return;
        }

        state.stage = Stage.QUADS;
        state.writer = writer;
        state.matrices = matrices;
    }

    /**
     * Compares by identity, so a different writer or pose object fails even with equal contents.
     * Quads must be exactly BakedQuad; subclasses are rejected.
     */
    public static boolean canWrite(VertexBufferWriter writer, PoseStack.Pose matrices, ModelQuadView quad) {
        State state = current();
        return state != null
                && state.stage == Stage.QUADS
                && state.writer == writer
                && state.matrices == matrices
                && quad.getClass().equals(BakedQuad.class);
    }

    public static void onModelsReloaded() {
        ChuteItemExtendedVertexWriter.onModelsReloaded();
    }

    /**
     * Rejects stacks that are empty, carry component changes or foil, and Create packages.
     */
    private static boolean hasStableStack(ItemStack stack) {
        return !stack.isEmpty()
                && stack.isComponentsPatchEmpty()
                && !stack.hasFoil()
                && !PackageItem.isPackage(stack);
    }

    /**
     * Only an exact SimpleBakedModel that is not a custom renderer, whose overrides are the base
     * ItemOverrides class with an empty list.
     */
    private static boolean isStableModel(BakedModel model) {
        if (model == null || model.getClass() != SimpleBakedModel.class || model.isCustomRenderer()) {
            return false;
        }

        ItemOverrides overrides = model.getOverrides();
        return overrides.getClass() == ItemOverrides.class && overrides.getOverrides().isEmpty();
    }

    /**
     * Null at depth 0 and at any depth past the array.
     */
    private static State current() {
        return depth > 0 && depth <= SCOPES.length ? SCOPES[depth - 1] : null;
    }

    /**
     * Depth 1 has no parent scope, so it returns null there too.
     */
    private static State parent() {
        return depth > 1 && depth <= SCOPES.length ? SCOPES[depth - 2] : null;
    }

    private enum Stage {
        NONE,
        BELT,
        ITEM,
        QUADS
    }

    private static final class State {
        private Stage stage = Stage.NONE;
        private ItemStack stack;
        private BakedModel model;
        private VertexBufferWriter writer;
        private PoseStack.Pose matrices;

        /**
         * Drops all references so no stack, model or writer stays reachable from the static array
         * after a scope ends.
         */
        private void clear() {
            stage = Stage.NONE;
            stack = null;
            model = null;
            writer = null;
            matrices = null;
        }
    }

    static {
        // Every slot is filled up front, so push() and restore() can call clear() without null
        // checks.
        for (int i = 0; i < SCOPES.length; i++) {
            SCOPES[i] = new State();
        }
    }
}
