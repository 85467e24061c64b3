/*
 * Cancels the generic SmartBlockEntity tick on the client for entities that have finished
 * initialization and whose behaviours the snapshot access reports as only stock belt ones;
 * server-side entities, those with no level and all others fall through to the normal tick.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.belt;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.behavior.SmartBehaviourSnapshotAccess;

@Mixin(value = SmartBlockEntity.class, remap = false)
public abstract class SmartBlockEntityBeltClientMixin {
    @Shadow(remap = false)
    private boolean initialized;

    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellar$runDedicatedInitializedClientBeltPath(CallbackInfo ci) {
        SmartBlockEntity blockEntity = (SmartBlockEntity) (Object) this;
        // Each failed condition returns without cancelling, leaving the original tick to run; the
        // null level check comes before the isClientSide read.
        if (!this.initialized
                || blockEntity.getLevel() == null
                || !blockEntity.getLevel().isClientSide
                || !((SmartBehaviourSnapshotAccess) blockEntity).stellar$hasOnlyStockBeltBehaviours()) {
            return;
        }

        // Initialized client-side belt entities with only stock behaviours skip the generic tick
        ci.cancel();
    }
}
