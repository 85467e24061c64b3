/*
 * Finds each valid link block entity on the given frequency within 64 blocks of the player and
 * passes its block shape's boxes, in world coordinates, to LinkedOutlineBatchRenderer. It must run
 * between that renderer's begin and end, because add ignores boxes at any other time.
 */
package org.quatelor.stellarcreateoptimization.client;

import com.google.common.cache.Cache;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.quatelor.stellarcreateoptimization.mixin.client.LogisticallyLinkedBehaviourAccessor;

public final class LogisticallyLinkedClientOutlines {
	private LogisticallyLinkedClientOutlines() {
	}

	public static void collect(UUID frequency, LocalPlayer player) {
		// Create's client-side link cache, keyed first by frequency and then by an integer.
		Cache<UUID, Cache<Integer, WeakReference<LogisticallyLinkedBehaviour>>> clientLinks =
			LogisticallyLinkedBehaviourAccessor.stellar$getClientLinks();
		Cache<Integer, WeakReference<LogisticallyLinkedBehaviour>> links =
			clientLinks.getIfPresent(frequency);
		if (links == null) return;
		BlockPos playerPos = player.blockPosition();

		for (WeakReference<LogisticallyLinkedBehaviour> ref : links.asMap().values()) {
			LogisticallyLinkedBehaviour behaviour = ref.get();
			// The weak reference may already be cleared, so behaviour can be null here;
			// isValidLink is relied on to reject that case.
			if (!LogisticallyLinkedBehaviour.isValidLink(behaviour)) continue;

			SmartBlockEntity blockEntity = behaviour.blockEntity;
			BlockPos pos = blockEntity.getBlockPos();
			if (!playerPos.closerThan(pos, 64)) continue;

			VoxelShape shape = blockEntity.getBlockState().getShape(player.level(), pos);
			if (shape.isEmpty()) continue;

			List<AABB> boxes = shape.toAabbs();
			for (AABB box : boxes)
				LinkedOutlineBatchRenderer.add(box.inflate(-1 / 128f).move(pos));
		}
	}
}
