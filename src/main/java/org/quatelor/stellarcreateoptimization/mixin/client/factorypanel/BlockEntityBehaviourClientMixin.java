/*
 * Removes factory panel behaviours from the client panel index when a behaviour unloads.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.factorypanel;

import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.factorypanel.FactoryPanelClientIndex;

@Mixin(BlockEntityBehaviour.class)
public abstract class BlockEntityBehaviourClientMixin {

    /**
     * Injected at HEAD of the base behaviour class, so it fires on every behaviour's unload before
     * its body runs. The instanceof check limits removal to factory panels.
     */
    @Inject(method = "unload", at = @At("HEAD"), remap = false)
    private void stellar$unregisterPanelOnUnload(CallbackInfo ci) {
        if ((Object) this instanceof FactoryPanelBehaviour panel) {
            FactoryPanelClientIndex.remove(panel);
        }
    }
}
