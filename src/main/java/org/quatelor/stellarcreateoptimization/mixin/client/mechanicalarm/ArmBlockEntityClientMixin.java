/*
 * Lets Create's mechanical arm supply render data and a motion-envelope render box to this mod's
 * arm rendering. MechanicalArmRenderBounds builds the render bounding box in place of the original
 * code, and the mixin records whether the arm held an item at that moment. After each NBT read, a
 * switch between empty and holding an item invalidates the cached box, so the next request
 * rebuilds it. The other methods expose shadowed fields and interpolated angles through
 * MechanicalArmRenderDataAccess.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.mechanicalarm;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.mechanicalarm.MechanicalArmRenderBounds;
import org.quatelor.stellarcreateoptimization.client.mechanicalarm.MechanicalArmRenderDataAccess;
import org.quatelor.stellarcreateoptimization.client.mechanicalarm.MechanicalArmRenderState;
import org.quatelor.stellarcreateoptimization.client.util.RenderBoundingBoxInvalidationAccess;

@Mixin(value = ArmBlockEntity.class, remap = false)
public abstract class ArmBlockEntityClientMixin implements MechanicalArmRenderDataAccess {
    @Shadow ItemStack heldItem;
    @Shadow ArmBlockEntity.Phase phase;
    @Shadow boolean goggles;
    @Shadow LerpedFloat lowerArmAngle;
    @Shadow LerpedFloat upperArmAngle;
    @Shadow LerpedFloat baseAngle;
    @Shadow LerpedFloat headAngle;
    /**
     * One state object per arm, created together with the block entity and returned as the same
     * instance by the accessor below.
     */
    @Unique private final MechanicalArmRenderState stellar$renderState = new MechanicalArmRenderState();
    /**
     * True from a box computation until the next invalidation; while it is false, reads never
     * invalidate, because no computed box depends on the item state.
     */
    @Unique private boolean stellar$boundsInitialized;
    @Unique private boolean stellar$boundsHadItem;

    @Inject(method = "createRenderBoundingBox()Lnet/minecraft/world/phys/AABB;", at = @At("HEAD"), cancellable = true, require = 1)
    private void stellar$useMotionEnvelope(CallbackInfoReturnable<AABB> cir) {
        stellar$boundsInitialized = true;
        // Recorded so that read can tell whether the current envelope was sized for an arm with an
        // item or without one.
        stellar$boundsHadItem = !heldItem.isEmpty();
        cir.setReturnValue(MechanicalArmRenderBounds.create((ArmBlockEntity) (Object) this));
    }

    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V", at = @At("RETURN"), require = 1)
    private void stellar$invalidateEnvelopeForHeldItemChange(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        boolean hasItem = !heldItem.isEmpty();
        // Example: the box is built while the arm is empty, so had-item is false. A packet then
        // gives the arm an item, so hasItem is true; the flag resets and the box is invalidated
        // once. Later reads that still show an item skip this until the box is rebuilt.
        if (stellar$boundsInitialized && stellar$boundsHadItem != hasItem) {
            stellar$boundsInitialized = false;
            ((RenderBoundingBoxInvalidationAccess) this).stellar$invalidateRenderBoundingBox();
        }
    }

    @Override
    public ItemStack stellar$getHeldItem() {
        return heldItem;
    }

    @Override
    public boolean stellar$isDancing() {
        return phase == ArmBlockEntity.Phase.DANCING;
    }

    @Override
    public boolean stellar$hasGoggles() {
        return goggles;
    }

    /**
     * Each angle getter returns the LerpedFloat value interpolated at the given partial tick.
     */
    @Override
    public float stellar$getBaseAngle(float partialTicks) {
        return baseAngle.getValue(partialTicks);
    }

    @Override
    public float stellar$getLowerArmAngle(float partialTicks) {
        return lowerArmAngle.getValue(partialTicks);
    }

    @Override
    public float stellar$getUpperArmAngle(float partialTicks) {
        return upperArmAngle.getValue(partialTicks);
    }

    @Override
    public float stellar$getHeadAngle(float partialTicks) {
        return headAngle.getValue(partialTicks);
    }

    @Override
    public MechanicalArmRenderState stellar$getMechanicalArmRenderState() {
        return stellar$renderState;
    }
}
