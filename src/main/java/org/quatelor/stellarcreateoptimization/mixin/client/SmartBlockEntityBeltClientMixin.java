package org.quatelor.stellarcreateoptimization.mixin.client;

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

    /**
     * On the client, an initialized block entity with only stock belt behaviours skips its whole
     * tick. Uninitialized, level-less or server-side entities tick normally, so initialization
     * still happens.
     */
    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void stellar$runDedicatedInitializedClientBeltPath(CallbackInfo ci) {
        SmartBlockEntity self = (SmartBlockEntity) (Object) this;
        if (!this.initialized || self.getLevel() == null || !self.getLevel().isClientSide) {
            return;
        }
        if (!((SmartBehaviourSnapshotAccess) self).stellar$hasOnlyStockBeltBehaviours()) {
            return;
        }
        ci.cancel();
    }
}
