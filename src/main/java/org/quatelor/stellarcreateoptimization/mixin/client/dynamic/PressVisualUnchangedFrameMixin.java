/*
 * Avoids re-running the press visual's model transform when the rendered head offset and the
 * visual position are unchanged since the last finished call. The wrapper computes the offset once
 * and compares its raw bits and the block position with cached values; on a match it returns
 * without running transformModels. On a miss it calls the original with a scope flag set. The
 * wrapped getRenderedHeadOffset call inside then returns the precomputed offset, so the cached key
 * equals the value applied. Subclasses of PressVisual and other block entity types always run the
 * original uncached.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.dynamic;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.base.ShaftVisual;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.press.PressVisual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PressVisual.class)
public abstract class PressVisualUnchangedFrameMixin extends ShaftVisual<MechanicalPressBlockEntity> {

    /**
     * Shadow of the private offset getter, so the wrapper can compute its key the same way the
     * original does. Mixin links this to the target method, so the body here does not run.
     */
    @Shadow(remap = false)
    private float getRenderedHeadOffset(float partialTick) {
        throw new AssertionError();
    }

    /**
     * Guards the original call. It enables the offset substitution and sends recursive
     * transformModels calls straight through.
     */
    @Unique
    private boolean stellar$transformScope;

    @Unique
    private boolean stellar$pendingOffsetConsumed;

    @Unique
    private float stellar$pendingOffset;

    /**
     * Set only after an original run that consumed the offset. It is cleared before each run, so a
     * throw cannot leave a stale match.
     */
    @Unique
    private boolean stellar$cachedTransform;

    @Unique
    private int stellar$cachedOffsetBits;

    @Unique
    private int stellar$cachedOriginX;

    @Unique
    private int stellar$cachedOriginY;

    @Unique
    private int stellar$cachedOriginZ;

    protected PressVisualUnchangedFrameMixin(VisualizationContext context,
                                             MechanicalPressBlockEntity blockEntity,
                                             float partialTick) {
        super(context, blockEntity, partialTick);
    }

    @WrapMethod(method = "transformModels(F)V", require = 1, remap = false)
    private void stellar$skipUnchangedTransform(float partialTick, Operation<Void> original) {
        if (((Object) this).getClass() != PressVisual.class
                || blockEntity.getClass() != MechanicalPressBlockEntity.class
                || stellar$transformScope) {
            original.call(partialTick);
            return;
        }

        // If two frames yield the same offset bits at the same position, the second frame returns
        // early and the models keep the transform from the first.
        float offset = getRenderedHeadOffset(partialTick);
        BlockPos origin = getVisualPosition();
        int offsetBits = Float.floatToRawIntBits(offset);
        int originX = origin.getX();
        int originY = origin.getY();
        int originZ = origin.getZ();

        if (stellar$cachedTransform
                && offsetBits == stellar$cachedOffsetBits
                && originX == stellar$cachedOriginX
                && originY == stellar$cachedOriginY
                && originZ == stellar$cachedOriginZ) {
            return;
        }

        stellar$cachedTransform = false;
        // The scope is armed before the original runs, and the finally block always clears it,
        // even if the original throws.
        stellar$transformScope = true;
        stellar$pendingOffsetConsumed = false;
        stellar$pendingOffset = offset;
        try {
            original.call(partialTick);

            // Only cache when the original read the offset through the wrapped call below.
            if (!stellar$pendingOffsetConsumed) {
                return;
            }

            stellar$cachedOffsetBits = offsetBits;
            stellar$cachedOriginX = originX;
            stellar$cachedOriginY = originY;
            stellar$cachedOriginZ = originZ;
            stellar$cachedTransform = true;
        } finally {
            stellar$transformScope = false;
        }
    }

    @WrapOperation(method = "transformModels(F)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/press/PressVisual;getRenderedHeadOffset(F)F",
                    remap = false),
            require = 1,
            allow = 1,
            remap = false)
    private float stellar$reuseObservedOffset(PressVisual instance,
                                              float partialTick,
                                              Operation<Float> original) {
        // Comparing against this limits the substitution to this visual's own getter call. A call
        // on any other PressVisual runs normally.
        if (stellar$transformScope && instance == (Object) this) {
            stellar$pendingOffsetConsumed = true;
            return stellar$pendingOffset;
        }

        return original.call(instance, partialTick);
    }
}
