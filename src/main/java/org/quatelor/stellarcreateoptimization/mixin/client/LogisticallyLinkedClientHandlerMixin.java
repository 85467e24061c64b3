package org.quatelor.stellarcreateoptimization.mixin.client;

import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBlockItem;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedClientHandler;

import java.util.UUID;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.FactoryPanelClientIndex;
import org.quatelor.stellarcreateoptimization.client.LinkedOutlineBatchRenderer;
import org.quatelor.stellarcreateoptimization.client.LogisticallyLinkedClientOutlines;

/**
 * Replaces the handler's tick on every call. With require = 0, a missing tick method is tolerated
 * and the stock tick runs unchanged.
 */
@Mixin(value = LogisticallyLinkedClientHandler.class, remap = false)
public abstract class LogisticallyLinkedClientHandlerMixin {
    @Shadow
    private static UUID previouslyHeldFrequency;

    /**
     * Runs the replacement tick, then cancels so the stock body never runs. Both would otherwise
     * update previouslyHeldFrequency and outlines.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0)
    private static void stellar$optimizedTick(CallbackInfo ci) {
        stellar$tickOptimized();
        ci.cancel();
    }

    @Unique
    private static void stellar$tickOptimized() {
        // Cleared first so that every early return leaves no held frequency. It is set again only
        // once a tuned item with a "Freq" UUID is found.
        previouslyHeldFrequency = null;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            LinkedOutlineBatchRenderer.hide();
            return;
        }

        ItemStack mainItem = player.getMainHandItem();
        if (!(mainItem.getItem() instanceof LogisticallyLinkedBlockItem) || !LogisticallyLinkedBlockItem.isTuned(mainItem)) {
            LinkedOutlineBatchRenderer.hide();
            return;
        }

        // An item without block entity data falls back to empty data, which has no "Freq" UUID, so
        // the outline is hidden.
        CompoundTag itemData = mainItem.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        if (!itemData.hasUUID("Freq")) {
            LinkedOutlineBatchRenderer.hide();
            return;
        }

        UUID frequency = itemData.getUUID("Freq");
        previouslyHeldFrequency = frequency;

        // Alternates every 8 ticks. Ticks 0-7 of each 16 give 0x708DAD and ticks 8-15 give
        // 0x90ADCD.
        int colour = AnimationTickHolder.getTicks() % 16 < 8 ? 0x708DAD : 0x90ADCD;
        // Both collectors run between begin and end, for the same frequency and player.
        LinkedOutlineBatchRenderer.begin(player.clientLevel, frequency, player.blockPosition(), colour);
        LogisticallyLinkedClientOutlines.collect(frequency, player);
        FactoryPanelClientIndex.collect(frequency, player);
        LinkedOutlineBatchRenderer.end();
    }
}
