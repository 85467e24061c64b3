/*
 * Draws the item inside a plain Create chute as Flywheel instances instead of per-frame rendering.
 * refreshItemModel compares the chute's item, package flag, stable-render-feature flag and the
 * model cache generation with the last values it saw, and only on a change reuses, hides or
 * rebuilds a pair of instances, one detailed and one far. animate runs at construction and on each
 * visible frame: it picks one of the pair by camera distance, shows it, and rewrites its transform
 * only when the item has moved. Each path also sets a flag on the block entity saying whether this
 * visual is drawing the item.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.chute.ChuteBlock;
import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.function.Consumer;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.LerpedFloatRenderAccessor;

public final class ChuteItemVisual extends AbstractBlockEntityVisual<ChuteBlockEntity> implements SimpleDynamicVisual {
    /**
     * Radius in blocks from the chute's center within which the detailed model is used; it is
     * compared squared, so against 144.
     */
    private static final int DETAILED_MODEL_DISTANCE = 12;

    /**
     * Last inputs seen by refreshItemModel; when all four still match, it returns at once. A
     * generation of -1 marks that nothing has been observed yet.
     */
    private Item observedItem;
    private boolean observedStableRenderFeatures;
    private boolean observedPackage;
    private int observedModelGeneration = -1;
    /**
     * Item, package flag and generation that the current instances were built for. This lets the
     * same item returning after an empty slot reuse them.
     */
    private final ChuteItemVisualSlotKey<Item> instancedItem = new ChuteItemVisualSlotKey<>();
    /**
     * Models object the current instances came from, compared by identity; null means no instances
     * exist.
     */
    private ChuteItemModelCache.ItemModels renderedModels;

    private TransformedInstance detailedItemInstance;
    private TransformedInstance farItemInstance;
    /**
     * Last visibility passed to each instance, so setVisible is called only when it changes.
     */
    private boolean renderedDetailedItemVisible;
    private boolean renderedFarItemVisible;
    /**
     * Last position each instance was transformed for. NaN never equals any float, so it forces
     * the next transform.
     */
    private float renderedDetailedItemPosition = Float.NaN;
    private float renderedFarItemPosition = Float.NaN;

    /**
     * Builds instances for the current item and places them once; the null camera makes animate
     * choose the detailed model.
     */
    public ChuteItemVisual(VisualizationContext context, ChuteBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
        refreshItemModel();
        animate(partialTick, null);
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        // Outside the frustum nothing is refreshed or moved; the next visible frame catches up
        // from the tracked state.
        if (!isVisible(ctx.frustum())) {
            return;
        }
        refreshItemModel();
        animate(ctx.partialTick(), ctx.camera());
    }

    @Override
    public void update(float partialTick) {
        // Only the model choice is refreshed here; movement is left to beginFrame.
        refreshItemModel();
    }

    @Override
    public void updateLight(float partialTick) {
        if (detailedItemInstance != null) {
            relight(detailedItemInstance);
        }
        if (farItemInstance != null) {
            relight(farItemInstance);
        }
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        if (detailedItemInstance != null) {
            consumer.accept(detailedItemInstance);
        }
        if (farItemInstance != null) {
            consumer.accept(farItemInstance);
        }
    }

    @Override
    protected void _delete() {
        deleteItemInstances();
        // Resetting the observed values means no later refresh can match the old inputs.
        observedItem = null;
        observedStableRenderFeatures = false;
        observedPackage = false;
        observedModelGeneration = -1;
    }

    private void refreshItemModel() {
        // Only plain chutes are instanced here; subclasses keep their own rendering.
        if (blockEntity.getClass() != ChuteBlockEntity.class) {
            // The observed values are not updated on this path, so for a subclassed chute this
            // runs on every call and keeps the handled flag cleared.
            deleteItemInstances();
            return;
        }

        ItemStack item = blockEntity.getItem();
        Item itemType = item.isEmpty() ? null : item.getItem();
        boolean stableRenderFeatures = ChuteItemModelCache.hasStableRenderFeatures(item);
        boolean packageItem = itemType instanceof PackageItem;
        int modelGeneration = ChuteItemModelCache.generation();
        // Example: the same item type, flags and generation as last frame return here without
        // touching any instance.
        if (itemType == observedItem
                && stableRenderFeatures == observedStableRenderFeatures
                && packageItem == observedPackage
                && observedModelGeneration == modelGeneration) {
            return;
        }

        // These are recorded before the outcome is known, so a rejected model is not looked up
        // again until an input or the generation changes.
        observedItem = itemType;
        observedStableRenderFeatures = stableRenderFeatures;
        observedPackage = packageItem;
        observedModelGeneration = modelGeneration;

        // An empty slot keeps existing instances, hidden rather than deleted, and still reports
        // the item as handled.
        if (item.isEmpty()) {
            if (renderedModels != null) {
                ChuteRenderDiagnostics.recordRetainedEmptySlot();
            }
            hideItemInstances();
            setItemRenderHandled(true);
            return;
        }

        // Example: an item leaves and the same item type returns with the same package flag and
        // generation; the hidden instances are reused and animate shows them again.
        if (renderedModels != null && instancedItem.matches(itemType, packageItem, modelGeneration)) {
            ChuteRenderDiagnostics.recordReusedSlot();
            setItemRenderHandled(true);
            return;
        }

        ChuteItemModelCache.ModelLookup lookup = ChuteItemModelCache.get(item, level);
        // A rejected model leaves the item unhandled; any old instances are deleted.
        if (!lookup.isSuccess()) {
            deleteItemInstances();
            ChuteRenderDiagnostics.recordModelRejected(itemType, lookup.failureReason().name());
            return;
        }

        ChuteItemModelCache.ItemModels nextModels = lookup.models();
        // The same models object keeps the current instances; a failed swap has already deleted,
        // logged and unflagged.
        if (nextModels != renderedModels && !replaceItemInstances(nextModels)) {
            return;
        }

        // Recorded only after instances exist for these models, so a later matches call may skip
        // the cache lookup.
        instancedItem.set(itemType, packageItem, modelGeneration);
        setItemRenderHandled(true);
    }

    private void animate(float partialTick, Camera camera) {
        // Nothing can be moved until both instances exist, for example after a rejected model or
        // on a subclassed chute.
        if (detailedItemInstance == null || farItemInstance == null) {
            return;
        }

        float itemPosition = getItemPosition(partialTick);
        boolean visible = shouldRenderItem(itemPosition);
        // The constructor passes no camera, and that case uses the detailed model.
        boolean detailedModel = camera == null || shouldRenderDetailedModel(camera);
        setItemVisible(visible, detailedModel);
        if (!visible) {
            return;
        }

        float renderedItemPosition = detailedModel ? renderedDetailedItemPosition : renderedFarItemPosition;
        // A resting item yields exactly the same float each frame, so the transform is skipped.
        // After a switch between models, the check uses that model's own last position.
        if (itemPosition == renderedItemPosition) {
            return;
        }

        TransformedInstance itemInstance = detailedModel ? detailedItemInstance : farItemInstance;
        // Example: an itemPosition of 0.5 puts the item at the block center (-0.5 + 0.5 = 0),
        // while 0 puts it half a block below the center. Packages are scaled to 1.5 and other
        // items to 0.5.
        itemInstance.setIdentityTransform()
                .translate(getVisualPosition())
                .center()
                .translate(0, -0.5F + itemPosition, 0)
                .scale(observedPackage ? 1.5F : 0.5F);
        // Only the detailed model of a non-package item spins, by 180 degrees per unit of
        // position; at 0.5 that is 90 degrees on both X and Y.
        if (detailedModel && !observedPackage) {
            itemInstance.rotateXDegrees(itemPosition * 180)
                    .rotateYDegrees(itemPosition * 180);
        }
        itemInstance.setChanged();
        if (detailedModel) {
            renderedDetailedItemPosition = itemPosition;
        } else {
            renderedFarItemPosition = itemPosition;
        }
    }

    private boolean shouldRenderDetailedModel(Camera camera) {
        // The camera position is absolute, so measure from the absolute block position; the visual
        // position is relative to Flywheel's render origin.
        Vec3 cameraPosition = camera.getPosition();
        // Example: a chute at (0, 64, 0) and a camera at (10.5, 64.5, 8.5) give 100 + 0 + 64 =
        // 164, which is over 144, so the far model is used.
        double xDistance = pos.getX() + 0.5D - cameraPosition.x;
        double yDistance = pos.getY() + 0.5D - cameraPosition.y;
        double zDistance = pos.getZ() + 0.5D - cameraPosition.z;
        double distanceSquared = xDistance * xDistance + yDistance * yDistance + zDistance * zDistance;
        return distanceSquared <= DETAILED_MODEL_DISTANCE * DETAILED_MODEL_DISTANCE;
    }

    private boolean shouldRenderItem(float itemPosition) {
        if (blockEntity.getItem().isEmpty()) {
            return false;
        }

        BlockState state = blockEntity.getBlockState();
        // Only chutes facing down show the item.
        if (state.getValue(ChuteBlock.FACING) != Direction.DOWN) {
            return false;
        }

        // Window chutes always show it. Other shapes show it only while a bottom pull distance is
        // set and the item is in the lower half of the block.
        return state.getValue(ChuteBlock.SHAPE) == ChuteBlock.Shape.WINDOW
                || access().stellar$getBottomPullDistance() != 0 && itemPosition <= 0.5F;
    }

    private float getItemPosition(float partialTick) {
        LerpedFloat itemPosition = access().stellar$getItemPosition();
        LerpedFloatRenderAccessor values = (LerpedFloatRenderAccessor) itemPosition;
        float previousValue = values.stellar$getPreviousValue();
        float currentValue = values.stellar$getCurrentValue();
        // When there is no motion, the exact current value is returned, which keeps the equality
        // check in animate effective.
        return previousValue == currentValue ? currentValue : Mth.lerp(partialTick, previousValue, currentValue);
    }

    private TransformedInstance createItemInstance(Model model) {
        TransformedInstance instance = instancerProvider().instancer(InstanceTypes.TRANSFORMED, model).createInstance();
        instance.overlay(OverlayTexture.NO_OVERLAY);
        instance.color(255, 255, 255);
        relight(instance);
        // New instances start hidden; replaceItemInstances relies on this when it resets
        // visibility tracking to false.
        instance.setVisible(false);
        return instance;
    }

    private boolean replaceItemInstances(ChuteItemModelCache.ItemModels nextModels) {
        TransformedInstance nextDetailedItemInstance = null;
        TransformedInstance nextFarItemInstance = null;
        // Both instances are created before the current ones are touched; on failure any partial
        // instance is deleted and the old ones are deleted too.
        try {
            nextDetailedItemInstance = createItemInstance(nextModels.detailed());
            nextFarItemInstance = createItemInstance(nextModels.far());
        } catch (RuntimeException exception) {
            if (nextDetailedItemInstance != null) {
                nextDetailedItemInstance.delete();
            }
            if (nextFarItemInstance != null) {
                nextFarItemInstance.delete();
            }
            deleteItemInstances();
            StellarCreateOptimization.LOGGER.warn("Failed to create persistent chute item instances for {}", observedItem, exception);
            return false;
        }

        // The old instances are deleted only after the new pair is in place. Visibility and
        // positions are then reset so the first animate shows and transforms the new pair.
        TransformedInstance previousDetailedItemInstance = detailedItemInstance;
        TransformedInstance previousFarItemInstance = farItemInstance;
        detailedItemInstance = nextDetailedItemInstance;
        farItemInstance = nextFarItemInstance;
        renderedModels = nextModels;

        renderedDetailedItemVisible = false;
        renderedFarItemVisible = false;
        renderedDetailedItemPosition = Float.NaN;
        renderedFarItemPosition = Float.NaN;
        if (previousDetailedItemInstance != null) {
            previousDetailedItemInstance.delete();
        }
        if (previousFarItemInstance != null) {
            previousFarItemInstance.delete();
        }
        ChuteRenderDiagnostics.recordSwappedSlot();
        return true;
    }

    private void hideItemInstances() {
        // Instances are kept for reuse; clearing the positions makes the next showing
        // re-transform.
        if (detailedItemInstance != null && renderedDetailedItemVisible) {
            detailedItemInstance.setVisible(false);
            renderedDetailedItemVisible = false;
        }
        if (farItemInstance != null && renderedFarItemVisible) {
            farItemInstance.setVisible(false);
            renderedFarItemVisible = false;
        }
        renderedDetailedItemPosition = Float.NaN;
        renderedFarItemPosition = Float.NaN;
    }

    private void deleteItemInstances() {
        // Clears the handled flag before deleting, even when no instances exist.
        setItemRenderHandled(false);
        if (detailedItemInstance != null) {
            detailedItemInstance.delete();
        }
        if (farItemInstance != null) {
            farItemInstance.delete();
        }
        detailedItemInstance = null;
        farItemInstance = null;
        renderedModels = null;
        instancedItem.clear();
        renderedDetailedItemVisible = false;
        renderedFarItemVisible = false;
        renderedDetailedItemPosition = Float.NaN;
        renderedFarItemPosition = Float.NaN;
    }

    private void setItemVisible(boolean visible, boolean detailedModel) {
        // At most one of the pair is visible: the detailed one when close, the far one otherwise.
        boolean detailedVisible = visible && detailedModel;
        boolean farVisible = visible && !detailedModel;
        if (renderedDetailedItemVisible != detailedVisible) {
            detailedItemInstance.setVisible(detailedVisible);
            renderedDetailedItemVisible = detailedVisible;
        }
        if (renderedFarItemVisible != farVisible) {
            farItemInstance.setVisible(farVisible);
            renderedFarItemVisible = farVisible;
        }
        // A hidden item loses its tracked positions, so the frame that shows it again always
        // re-transforms.
        if (!visible) {
            renderedDetailedItemPosition = Float.NaN;
            renderedFarItemPosition = Float.NaN;
        }
    }

    private void setItemRenderHandled(boolean value) {
        access().stellar$setItemRenderHandled(value);
    }

    private ChuteRenderOptimizationAccess access() {
        // Requires the block entity to implement this access interface; both the handled flag and
        // the pull distance come through it.
        return (ChuteRenderOptimizationAccess) blockEntity;
    }
}
