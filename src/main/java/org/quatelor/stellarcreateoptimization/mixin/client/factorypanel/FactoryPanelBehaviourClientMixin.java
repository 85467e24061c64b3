/*
 * Keeps FactoryPanelClientIndex in step with each panel's lifecycle and drops the per-panel
 * outline call from tick. Panels are added or refreshed after initialize, read, setNetwork and
 * enable return. They are removed after disable returns and before destroy runs, so each update
 * sees the state the method left behind.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.factorypanel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.factorypanel.FactoryPanelClientIndex;

@Mixin(FactoryPanelBehaviour.class)
public abstract class FactoryPanelBehaviourClientMixin {

    /**
     * Since original is never invoked, the rest of tick still runs, but tickOutline is not called
     * from it for any panel.
     */
    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/logistics/factoryBoard/FactoryPanelBehaviour;tickOutline()V"),
            remap = false,
            require = 1)
    private void stellar$skipDecentralizedOutline(FactoryPanelBehaviour panel, Operation<Void> original) {
        // The per-panel outline tick is suppressed entirely.
    }

    @Inject(method = "initialize", at = @At("RETURN"), remap = false)
    private void stellar$registerAfterInitialize(CallbackInfo ci) {
        FactoryPanelClientIndex.update((FactoryPanelBehaviour) (Object) this);
    }

    /**
     * Runs after every read, including those with clientPacket set, so state that arrives through
     * reads reaches the index.
     */
    @Inject(method = "read", at = @At("RETURN"), remap = false)
    private void stellar$updateAfterRead(CompoundTag nbt, HolderLookup.Provider registries,
                                         boolean clientPacket, CallbackInfo ci) {
        FactoryPanelClientIndex.update((FactoryPanelBehaviour) (Object) this);
    }

    @Inject(method = "setNetwork", at = @At("RETURN"), remap = false)
    private void stellar$updateAfterNetworkChange(UUID network, CallbackInfo ci) {
        FactoryPanelClientIndex.update((FactoryPanelBehaviour) (Object) this);
    }

    @Inject(method = "enable", at = @At("RETURN"), remap = false)
    private void stellar$registerAfterEnable(CallbackInfo ci) {
        FactoryPanelClientIndex.update((FactoryPanelBehaviour) (Object) this);
    }

    /**
     * Removal happens once disable has finished. A later enable adds the panel back through
     * update.
     */
    @Inject(method = "disable", at = @At("RETURN"), remap = false)
    private void stellar$unregisterAfterDisable(CallbackInfo ci) {
        FactoryPanelClientIndex.remove((FactoryPanelBehaviour) (Object) this);
    }

    /**
     * HEAD rather than RETURN, so the index drops the panel before any destroy logic runs.
     */
    @Inject(method = "destroy", at = @At("HEAD"), remap = false)
    private void stellar$unregisterBeforeDestroy(CallbackInfo ci) {
        FactoryPanelClientIndex.remove((FactoryPanelBehaviour) (Object) this);
    }
}
