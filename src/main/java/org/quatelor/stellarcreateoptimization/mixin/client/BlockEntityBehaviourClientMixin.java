/*
 * When a block entity behaviour unloads, factory panel behaviours are dropped from
 * FactoryPanelClientIndex before the original unload logic runs.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.FactoryPanelClientIndex;

@Mixin(value = BlockEntityBehaviour.class, remap = false)
public abstract class BlockEntityBehaviourClientMixin {

    @Inject(method = "unload", at = @At("HEAD"))
    private void stellar$unregisterPanelOnUnload(CallbackInfo ci) {
        // The hook sits on the shared base class, so every behaviour type passes here and only
        // factory panels are removed.
        if ((Object) this instanceof FactoryPanelBehaviour panel) {
            FactoryPanelClientIndex.remove(panel);
        }
    }
}
