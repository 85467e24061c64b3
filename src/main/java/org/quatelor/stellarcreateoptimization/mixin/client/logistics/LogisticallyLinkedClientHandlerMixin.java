/*
 * Replaces Create's client tick for logistically linked items with a batched outline pass. Each
 * tick it checks the main-hand item. If the item is a tuned linked block item with a Freq UUID, it
 * opens the batch renderer for that frequency, lets the link and factory panel collectors run, and
 * then closes the batch. In every other case it hides the renderer. The collectors run only
 * between begin and end.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.logistics;

import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBlockItem;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedClientHandler;

import java.util.UUID;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.factorypanel.FactoryPanelClientIndex;
import org.quatelor.stellarcreateoptimization.client.logistics.LinkedOutlineBatchRenderer;
import org.quatelor.stellarcreateoptimization.client.logistics.LogisticallyLinkedClientOutlines;

@Mixin(LogisticallyLinkedClientHandler.class)
public abstract class LogisticallyLinkedClientHandlerMixin {
    @Shadow(remap = false)
    private static UUID previouslyHeldFrequency;

    /**
     * require = 0 lets the game load without this target; when it does apply, cancelling at HEAD
     * skips the whole original body.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void stellar$optimizedTick(CallbackInfo ci) {
        stellar$tickOptimized();
        ci.cancel();
    }

    @Unique
    private static void stellar$tickOptimized() {
        // Cleared first so that every early return leaves it null; it is set again only after a
        // frequency has been read.
        previouslyHeldFrequency = null;
        var player = Minecraft.getInstance().player;
        if (player == null) {
            LinkedOutlineBatchRenderer.hide();
            return;
        }
        var heldItem = player.getMainHandItem();
        if (!(heldItem.getItem() instanceof LogisticallyLinkedBlockItem) || !LogisticallyLinkedBlockItem.isTuned(heldItem)) {
            LinkedOutlineBatchRenderer.hide();
            return;
        }
        // Falls back to empty custom data, so an item without block entity data reaches the Freq
        // check rather than failing.
        var tag = heldItem.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        if (!tag.hasUUID("Freq")) {
            LinkedOutlineBatchRenderer.hide();
            return;
        }
        var frequency = tag.getUUID("Freq");
        previouslyHeldFrequency = frequency;
        // Alternates the colour in a 16-tick cycle: ticks 0 to 7 give 0x708DAD and ticks 8 to 15
        // give 0x90ADCD.
        int colour = AnimationTickHolder.getTicks() % 16 < 8 ? 0x708DAD : 0x90ADCD;
        LinkedOutlineBatchRenderer.begin(player.clientLevel, frequency, player.blockPosition(), colour);
        LogisticallyLinkedClientOutlines.collect(frequency, player);
        FactoryPanelClientIndex.collect(frequency, player);
        LinkedOutlineBatchRenderer.end();
    }
}
