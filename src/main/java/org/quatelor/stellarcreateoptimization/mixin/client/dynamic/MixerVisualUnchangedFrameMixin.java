/*
 * Skips repeated per-frame pole and head transforms on the mixer visual when their inputs match
 * the last values applied. Each wrapper compares the raw float bits of its arguments and the
 * integer visual position with cached copies, and on a match it returns without calling the
 * original. For the head, the wrapper computes the rotation speed once and hands it back to the
 * original through the wrapped getRenderedHeadRotationSpeed call, so the cache key is the value
 * that was actually applied. Caching only happens for exactly MixerVisual over exactly
 * MechanicalMixerBlockEntity. Any other combination runs the original every time.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.dynamic;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.base.SingleAxisRotatingVisual;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity;
import com.simibubi.create.content.kinetics.mixer.MixerVisual;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(MixerVisual.class)
public abstract class MixerVisualUnchangedFrameMixin
        extends SingleAxisRotatingVisual<MechanicalMixerBlockEntity> {

    @Shadow(remap = false)
    @Final
    private MechanicalMixerBlockEntity mixer;

    /**
     * True only while the head wrapper is running the original. It switches on the speed
     * substitution and sends any nested transformHead call straight to the original, bypassing the
     * cache.
     */
    @Unique
    private boolean stellar$headScope;

    /**
     * Set by the speed substitution to show that the original really read stellar$pendingSpeed.
     * The head result is cached only when this is true.
     */
    @Unique
    private boolean stellar$pendingSpeedConsumed;

    @Unique
    private float stellar$pendingSpeed;

    /**
     * Whether the pole cache fields hold values from a finished transform. It is cleared before
     * each real call, so an exception cannot leave a stale match behind.
     */
    @Unique
    private boolean stellar$cachedPole;

    @Unique
    private int stellar$cachedPoleOffsetBits;

    @Unique
    private int stellar$cachedPoleOriginX;

    @Unique
    private int stellar$cachedPoleOriginY;

    @Unique
    private int stellar$cachedPoleOriginZ;

    @Unique
    private boolean stellar$cachedHead;

    @Unique
    private int stellar$cachedHeadOffsetBits;

    @Unique
    private int stellar$cachedHeadSpeedBits;

    @Unique
    private int stellar$cachedHeadOriginX;

    @Unique
    private int stellar$cachedHeadOriginY;

    @Unique
    private int stellar$cachedHeadOriginZ;

    protected MixerVisualUnchangedFrameMixin(VisualizationContext context,
                                             MechanicalMixerBlockEntity blockEntity,
                                             float partialTick,
                                             Model model) {
        super(context, blockEntity, partialTick, model);
    }

    @WrapMethod(method = "transformPole(F)V", require = 1, remap = false)
    private void stellar$skipUnchangedPole(float offset, Operation<Void> original) {
        // Subclasses, other block entity types, or a mixer field that no longer equals blockEntity
        // all run the original uncached, because the cache key only covers the inputs read here.
        if (((Object) this).getClass() != MixerVisual.class
                || blockEntity.getClass() != MechanicalMixerBlockEntity.class
                || mixer != blockEntity) {
            original.call(offset);
            return;
        }

        BlockPos origin = getVisualPosition();
        // Comparing raw bits makes the check exact, so 0.0f and -0.0f count as different. If two
        // frames pass an offset of 0.5f at the same position, they give equal bits, and the second
        // frame returns early.
        int offsetBits = Float.floatToRawIntBits(offset);
        int originX = origin.getX();
        int originY = origin.getY();
        int originZ = origin.getZ();

        if (stellar$cachedPole
                && offsetBits == stellar$cachedPoleOffsetBits
                && originX == stellar$cachedPoleOriginX
                && originY == stellar$cachedPoleOriginY
                && originZ == stellar$cachedPoleOriginZ) {
            return;
        }

        // The flag is invalidated first so that, if the original throws, the next frame recomputes
        // instead of matching half-written values.
        stellar$cachedPole = false;
        original.call(offset);

        stellar$cachedPoleOffsetBits = offsetBits;
        stellar$cachedPoleOriginX = originX;
        stellar$cachedPoleOriginY = originY;
        stellar$cachedPoleOriginZ = originZ;
        stellar$cachedPole = true;
    }

    @WrapMethod(method = "transformHead(FF)V", require = 1, remap = false)
    private void stellar$skipUnchangedHead(float offset, float partialTick, Operation<Void> original) {
        if (((Object) this).getClass() != MixerVisual.class
                || blockEntity.getClass() != MechanicalMixerBlockEntity.class
                || mixer != blockEntity
                || stellar$headScope) {
            original.call(offset, partialTick);
            return;
        }

        // The speed is read once here. The same value keys the cache and is fed to the original
        // through the substitution below, so the key and the applied speed cannot disagree.
        float speed = mixer.getRenderedHeadRotationSpeed(partialTick);
        BlockPos origin = getVisualPosition();
        int offsetBits = Float.floatToRawIntBits(offset);
        int speedBits = Float.floatToRawIntBits(speed);
        int originX = origin.getX();
        int originY = origin.getY();
        int originZ = origin.getZ();

        if (stellar$cachedHead
                && offsetBits == stellar$cachedHeadOffsetBits
                && speedBits == stellar$cachedHeadSpeedBits
                && originX == stellar$cachedHeadOriginX
                && originY == stellar$cachedHeadOriginY
                && originZ == stellar$cachedHeadOriginZ) {
            return;
        }

        stellar$cachedHead = false;
        // This arms the reentrancy guard and the speed substitution before the original runs. The
        // finally block disarms them, even on an exception.
        stellar$headScope = true;
        stellar$pendingSpeedConsumed = false;
        stellar$pendingSpeed = speed;
        try {
            original.call(offset, partialTick);

            // Only cache when the original read the speed through the wrapped call below.
            if (!stellar$pendingSpeedConsumed) {
                return;
            }

            stellar$cachedHeadOffsetBits = offsetBits;
            stellar$cachedHeadSpeedBits = speedBits;
            stellar$cachedHeadOriginX = originX;
            stellar$cachedHeadOriginY = originY;
            stellar$cachedHeadOriginZ = originZ;
            stellar$cachedHead = true;
        } finally {
            stellar$headScope = false;
        }
    }

    @WrapOperation(method = "transformHead(FF)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/mixer/MechanicalMixerBlockEntity;getRenderedHeadRotationSpeed(F)F",
                    remap = false),
            require = 1,
            allow = 1,
            remap = false)
    private float stellar$reuseObservedSpeed(MechanicalMixerBlockEntity instance,
                                             float partialTick,
                                             Operation<Float> original) {
        // Outside the head wrapper, or when the call targets a different block entity, the real
        // speed is computed as usual.
        if (stellar$headScope && instance == mixer) {
            stellar$pendingSpeedConsumed = true;
            return stellar$pendingSpeed;
        }

        return original.call(instance, partialTick);
    }
}
