/*
 * Adds outline boxes for every valid logistics link on the given frequency within 64 blocks of the
 * player, one box per part of each block's shape. It reads the client link registry and feeds
 * LinkedOutlineBatchRenderer.add. add ignores boxes outside begin/end, so callers need that pair
 * around this call.
 */
package org.quatelor.stellarcreateoptimization.client.logistics;

import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;

import java.lang.ref.WeakReference;
import java.util.UUID;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.quatelor.stellarcreateoptimization.mixin.client.logistics.LogisticallyLinkedBehaviourAccessor;

public final class LogisticallyLinkedClientOutlines {
    private LogisticallyLinkedClientOutlines() {
    }

    public static void collect(final UUID frequency, final LocalPlayer player) {
        final var clientLinks = LogisticallyLinkedBehaviourAccessor.stellar$getClientLinks();
        final var links = clientLinks.getIfPresent(frequency);
        // Returns without adding anything if the frequency has no entry in the client registry.
        if (links == null) {
            return;
        }

        final BlockPos playerPos = player.blockPosition();
        for (final WeakReference<LogisticallyLinkedBehaviour> reference : links.asMap().values()) {
            final LogisticallyLinkedBehaviour behaviour = reference.get();
            if (!LogisticallyLinkedBehaviour.isValidLink(behaviour)) {
                continue;
            }

            final var blockEntity = behaviour.blockEntity;
            final BlockPos pos = blockEntity.getBlockPos();
            // closerThan is strict, so a link exactly 64 blocks away is skipped.
            if (!playerPos.closerThan(pos, 64.0)) {
                continue;
            }

            final VoxelShape shape = blockEntity.getBlockState().getShape(player.level(), pos);
            // Blocks with an empty shape contribute no boxes.
            if (shape.isEmpty()) {
                continue;
            }

            for (final AABB box : shape.toAabbs()) {
                // Shrink each box slightly before moving it to the block position.
                LinkedOutlineBatchRenderer.add(
                    box.inflate(-(1.0 / 128.0)).move(pos));
            }
        }
    }
}
