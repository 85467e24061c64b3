/*
 * Caches the client-side chain conveyor data on the block entity: collision shapes, compiled
 * per-connection render data and render bounds. All three are rebuilt only when the connection
 * data actually changes. Hooks on connection add/remove, validation, NBT read, transform and
 * invalidate set two dirty flags. The return hooks of prepareStats(), validation and transform
 * then reconcile the compiled connections against connectionStats, reusing every compiled entry
 * that still matches. Only a geometry change marks shapes dirty, drops the bounds and invalidates
 * the render bounding box. On the client, updateChainShapes() publishes the cached shape list, and
 * createRenderBoundingBox() returns the cached complete bounds.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.chainconveyor;

import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorInteractionHandler;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorShape;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.chainconveyor.ChainConveyorRenderBounds;
import org.quatelor.stellarcreateoptimization.client.chainconveyor.ChainConveyorRenderConnection;
import org.quatelor.stellarcreateoptimization.client.chainconveyor.ChainConveyorRenderDataAccess;
import org.quatelor.stellarcreateoptimization.client.util.RenderBoundingBoxInvalidationAccess;

@Mixin(ChainConveyorBlockEntity.class)
public abstract class ChainConveyorBlockEntityClientMixin implements ChainConveyorRenderDataAccess {
	@Shadow(remap = false)
	public Set<BlockPos> connections;

	@Shadow(remap = false)
	public Map<BlockPos, ChainConveyorBlockEntity.ConnectionStats> connectionStats;

	@Shadow(remap = false)
	public abstract void prepareStats();

	/**
	 * Immutable list built with List.copyOf; null until the first client updateChainShapes() and
	 * again after invalidate().
	 */
	@Unique
	private List<ChainConveyorShape> stellar$cachedShapes;

	/**
	 * Starts true so the first client updateChainShapes() builds the shapes.
	 */
	@Unique
	private boolean stellar$shapeDataDirty = true;

	/**
	 * The connectionStats map the render connections were compiled from, compared by identity, so
	 * assigning a new map forces reconciliation even when its contents are equal.
	 */
	@Unique
	private Map<BlockPos, ChainConveyorBlockEntity.ConnectionStats> stellar$renderStats;

	/**
	 * Follows the iteration order of connections and skips targets that have no stats; it is an
	 * empty array rather than null, so length checks need no null guard.
	 */
	@Unique
	private ChainConveyorRenderConnection[] stellar$renderConnections = new ChainConveyorRenderConnection[0];

	@Unique
	private boolean stellar$renderDataDirty = true;

	/**
	 * Built lazily from the render connections; null means it must be recomputed on the next
	 * request.
	 */
	@Unique
	private ChainConveyorRenderBounds stellar$renderBounds;

	// Guards against re-entering the reconcile step from the prepareStats() return hook.
	@Unique
	private boolean stellar$reconcilingRenderData;

	@Inject(method = "updateChainShapes()V", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
	private void stellar$reuseChainShapes(CallbackInfo ci) {
		// On the server, or before a level is set, the original method runs unchanged.
		final var blockEntity = (ChainConveyorBlockEntity) (Object) this;
		final Level level = blockEntity.getLevel();
		if (level == null || !level.isClientSide()) {
			return;
		}

		// Stats must exist before the shapes are built from them, and the prepareStats() return
		// hook already reconciles the render connections; the explicit call below covers the case
		// where that hook was suppressed.
		this.prepareStats();
		this.stellar$ensureRenderConnections();
		if (this.stellar$cachedShapes == null || this.stellar$shapeDataDirty) {
			this.stellar$rebuildChainShapes(blockEntity);
		}
		ChainConveyorInteractionHandler.loadedChains.get(level).put(blockEntity.getBlockPos(), this.stellar$cachedShapes);
		// Cancelling skips the original shape construction, so the cached list is the only one
		// registered for this position.
		ci.cancel();
	}

	@Unique
	private void stellar$rebuildChainShapes(final ChainConveyorBlockEntity blockEntity) {
		// Connection endpoints are stored in world space and made relative to the block's lower
		// corner. For example, a block at (10,64,5) with a start at (10.5,65,5.5) gives the local
		// point (0.5,1,0.5).
		final BlockPos worldPosition = blockEntity.getBlockPos();
		final Vec3 origin = Vec3.atLowerCornerOf(worldPosition);
		// One extra slot is reserved for the block's own box, which is added first at the local
		// block centre.
		final List<ChainConveyorShape> shapes = new ArrayList<>(this.connections.size() + 1);

		shapes.add(new ChainConveyorShape.ChainConveyorBB(Vec3.atBottomCenterOf(BlockPos.ZERO)));
		for (final BlockPos target : this.connections) {
			final ChainConveyorBlockEntity.ConnectionStats stats = this.connectionStats.get(target);
			if (stats == null) {
				continue;
			}

			shapes.add(new ChainConveyorShape.ChainConveyorOBB(
				target,
				stats.start().subtract(origin),
				stats.end().subtract(origin)
			));
		}

		this.stellar$cachedShapes = List.copyOf(shapes);
		this.stellar$shapeDataDirty = false;
	}

	@Override
	public ChainConveyorRenderConnection[] stellar$getRenderConnections() {
		// Stats are prepared only when missing; the returned array is the internal field itself,
		// not a copy.
		if (this.connectionStats == null) {
			this.prepareStats();
		}
		this.stellar$ensureRenderConnections();
		return this.stellar$renderConnections;
	}

	@Override
	public ChainConveyorRenderBounds stellar$getChainConveyorRenderBounds() {
		// Reconciling first matters because a geometry change nulls the bounds, so stale bounds
		// are never returned.
		this.stellar$getRenderConnections();
		if (this.stellar$renderBounds == null) {
			final var blockEntity = (ChainConveyorBlockEntity) (Object) this;
			this.stellar$renderBounds = ChainConveyorRenderBounds.create(blockEntity.getBlockPos(), this.stellar$renderConnections);
		}
		return this.stellar$renderBounds;
	}

	@Inject(method = "createRenderBoundingBox()Lnet/minecraft/world/phys/AABB;", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
	private void stellar$useCompiledRenderBounds(final CallbackInfoReturnable<AABB> cir) {
		// The original bounding box computation is always skipped in favour of the cached complete
		// bounds.
		cir.setReturnValue(this.stellar$getChainConveyorRenderBounds().completeBounds());
	}

	@Inject(method = "prepareStats()V", at = @At("RETURN"), remap = false, require = 1)
	private void stellar$detectPreparedStatsChange(CallbackInfo ci) {
		// Set while ensureRenderConnections() calls prepareStats() itself, so the nested call does
		// not reconcile half-way through.
		if (this.stellar$reconcilingRenderData) {
			return;
		}
		this.stellar$ensureRenderConnections();
	}

	@Unique
	private void stellar$ensureRenderConnections() {
		// Fast path: there is no pending dirty mark, the map instance is the same one, and every
		// compiled entry still matches its connection in order.
		if (!this.stellar$renderDataDirty && this.stellar$renderStats == this.connectionStats && this.stellar$renderConnectionsMatch()) {
			return;
		}

		final var blockEntity = (ChainConveyorBlockEntity) (Object) this;
		if (this.connectionStats == null) {
			this.stellar$reconcilingRenderData = true;
			try {
				this.prepareStats();
			} finally {
				this.stellar$reconcilingRenderData = false;
			}
		}

		final BlockPos worldPosition = blockEntity.getBlockPos();
		final List<ChainConveyorRenderConnection> renderConnections = new ArrayList<>(this.connections.size());
		// A size mismatch marks a change at once; a target without stats also makes the counts
		// differ and counts as a change.
		boolean geometryChanged = this.connections.size() != this.stellar$renderConnections.length;
		for (final BlockPos connection : this.connections) {
			final ChainConveyorBlockEntity.ConnectionStats stats = this.connectionStats.get(connection);
			if (stats == null) {
				continue;
			}

			// The search covers the whole previous array, so a reordered set still reuses compiled
			// entries; only new or altered connections get compiled, and each one flags a geometry
			// change.
			ChainConveyorRenderConnection cached = this.stellar$findMatchingConnection(worldPosition, connection, stats);
			if (cached == null) {
				cached = ChainConveyorRenderConnection.compile(worldPosition, connection, stats);
				geometryChanged = true;
			}
			renderConnections.add(cached);
		}

		ChainConveyorRenderConnection[] reconciled = renderConnections.toArray(ChainConveyorRenderConnection[]::new);
		// Catches pure removals. For example, three old entries of which two are reused gives
		// length 2 against 3.
		geometryChanged |= reconciled.length != this.stellar$renderConnections.length;
		// Keep the existing array instance when nothing changed.
		if (!geometryChanged && this.stellar$sameOrder(reconciled)) {
			reconciled = this.stellar$renderConnections;
		}
		this.stellar$renderStats = this.connectionStats;
		this.stellar$renderConnections = reconciled;
		this.stellar$renderDataDirty = false;

		// Shapes are rebuilt on the next updateChainShapes() and bounds are recomputed lazily. If
		// nothing changed, the shape dirty flag set by a mark hook is cleared again, as long as a
		// shape cache exists to keep.
		if (geometryChanged) {
			this.stellar$shapeDataDirty = true;
			this.stellar$renderBounds = null;
			((RenderBoundingBoxInvalidationAccess) this).stellar$invalidateRenderBoundingBox();
		} else if (this.stellar$cachedShapes != null) {
			this.stellar$shapeDataDirty = false;
		}
	}

	@Unique
	private boolean stellar$renderConnectionsMatch() {
		// With no stats there is nothing to compare, so reconciliation must run.
		if (this.connectionStats == null) {
			return false;
		}

		final BlockPos worldPosition = ((ChainConveyorBlockEntity) (Object) this).getBlockPos();
		int index = 0;
		// Matching is positional. With connections A and B both having stats but a cache of [A], B
		// finds index equal to the length and the check fails.
		for (final BlockPos connection : this.connections) {
			final ChainConveyorBlockEntity.ConnectionStats stats = this.connectionStats.get(connection);
			if (stats == null) {
				continue;
			}
			if (index >= this.stellar$renderConnections.length
				|| !this.stellar$renderConnections[index++].matches(worldPosition, connection, stats)) {
				return false;
			}
		}
		// Rejects extra cached entries left over after connections were removed.
		return index == this.stellar$renderConnections.length;
	}

	@Unique
	private ChainConveyorRenderConnection stellar$findMatchingConnection(
		final BlockPos worldPosition,
		final BlockPos connection,
		final ChainConveyorBlockEntity.ConnectionStats stats
	) {
		// Linear scan that returns the first entry whose matches() accepts this target and stats;
		// it returns null when none does.
		for (final ChainConveyorRenderConnection cached : this.stellar$renderConnections) {
			if (cached.matches(worldPosition, connection, stats)) {
				return cached;
			}
		}
		return null;
	}

	@Unique
	private boolean stellar$sameOrder(final ChainConveyorRenderConnection[] connectionsInOrder) {
		// Compares by reference, so it is true only when every slot holds the very same compiled
		// object.
		if (connectionsInOrder.length != this.stellar$renderConnections.length) {
			return false;
		}
		for (int i = 0; i < connectionsInOrder.length; i++) {
			if (connectionsInOrder[i] != this.stellar$renderConnections[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Marked at HEAD, before the connection set changes, so the next reconciliation cannot take
	 * the fast path.
	 */
	@Inject(method = "addConnectionTo(Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), remap = false, require = 1)
	private void stellar$dirtyConnectionDataOnAdd(final BlockPos target, final CallbackInfoReturnable<Boolean> cir) {
		this.stellar$markConnectionDataDirty();
	}

	@Inject(method = "removeConnectionTo(Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), remap = false, require = 1)
	private void stellar$dirtyConnectionDataOnRemove(final BlockPos target, final CallbackInfoReturnable<Boolean> cir) {
		this.stellar$markConnectionDataDirty();
	}

	@Inject(method = "removeInvalidConnections()V", at = @At("HEAD"), remap = false, require = 1)
	private void stellar$dirtyConnectionDataOnValidation(final CallbackInfo ci) {
		this.stellar$markConnectionDataDirty();
	}

	/**
	 * Reconciles right after validation so connections removed by it drop out of the render data
	 * and bounds.
	 */
	@Inject(method = "removeInvalidConnections()V", at = @At("RETURN"), remap = false, require = 1)
	private void stellar$verifyConnectionDataAfterValidation(final CallbackInfo ci) {
		this.stellar$ensureRenderConnections();
	}

	/**
	 * Incoming NBT can replace the connections, so cached data is marked stale before reading.
	 */
	@Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V", at = @At("HEAD"), remap = false, require = 1)
	private void stellar$dirtyConnectionDataOnRead(
		final CompoundTag tag,
		final HolderLookup.Provider registries,
		final boolean clientPacket,
		final CallbackInfo ci
	) {
		this.stellar$markConnectionDataDirty();
	}

	@Inject(
		method = "transform(Lnet/minecraft/world/level/block/entity/BlockEntity;Lcom/simibubi/create/content/contraptions/StructureTransform;)V",
		at = @At("HEAD"),
		remap = false,
		require = 1
	)
	private void stellar$dirtyConnectionDataOnTransform(
		final BlockEntity blockEntity,
		final StructureTransform transform,
		final CallbackInfo ci
	) {
		this.stellar$markConnectionDataDirty();
	}

	/**
	 * Reconciles once the transform has moved connections, so the shapes and bounds follow the new
	 * geometry.
	 */
	@Inject(
		method = "transform(Lnet/minecraft/world/level/block/entity/BlockEntity;Lcom/simibubi/create/content/contraptions/StructureTransform;)V",
		at = @At("RETURN"),
		remap = false,
		require = 1
	)
	private void stellar$verifyConnectionDataAfterTransform(
		final BlockEntity blockEntity,
		final StructureTransform transform,
		final CallbackInfo ci
	) {
		this.stellar$ensureRenderConnections();
	}

	@Inject(method = "invalidate()V", at = @At("HEAD"), remap = false, require = 1)
	private void stellar$clearConnectionData(CallbackInfo ci) {
		// Every cache is cleared, and the render array becomes empty rather than null so length
		// checks stay valid.
		this.stellar$cachedShapes = null;
		this.stellar$renderConnections = new ChainConveyorRenderConnection[0];
		this.stellar$renderStats = null;
		this.stellar$renderBounds = null;
		this.stellar$markConnectionDataDirty();
	}

	@Unique
	private void stellar$markConnectionDataDirty() {
		this.stellar$shapeDataDirty = true;
		this.stellar$renderDataDirty = true;
	}
}
