/*
 * Caches client-side chain conveyor data derived from the connection stats map. On the client,
 * updateChainShapes is cancelled and replaced by a cached immutable list of interaction shapes,
 * registered in ChainConveyorInteractionHandler.loadedChains under this block's position. Render
 * connections and a frustum-safety flag are built lazily through the ChainConveyorRenderDataAccess
 * methods. Both caches are rebuilt when flagged dirty or when the stats map instance differs from
 * the one they were built from. prepareStats, connection edits, reads, transforms and invalidate
 * set the dirty flags.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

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
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.ChainConveyorRenderConnection;
import org.quatelor.stellarcreateoptimization.client.ChainConveyorRenderDataAccess;

@Mixin(value = ChainConveyorBlockEntity.class, remap = false)
public abstract class ChainConveyorBlockEntityClientMixin implements ChainConveyorRenderDataAccess {

    @Shadow
    public Set<BlockPos> connections;

    @Shadow
    public Map<BlockPos, ChainConveyorBlockEntity.ConnectionStats> connectionStats;

    /**
     * The stats map instance the shapes were built from; compared by reference, not content.
     */
    @Unique
    private Map<BlockPos, ChainConveyorBlockEntity.ConnectionStats> stellar$shapeStats;

    @Unique
    private List<ChainConveyorShape> stellar$cachedShapes;

    @Unique
    private boolean stellar$shapeDataDirty = true;

    /**
     * Same role as the shape stats reference, for the render connection array.
     */
    @Unique
    private Map<BlockPos, ChainConveyorBlockEntity.ConnectionStats> stellar$renderStats;

    @Unique
    private ChainConveyorRenderConnection[] stellar$renderConnections = new ChainConveyorRenderConnection[0];

    @Unique
    private boolean stellar$renderDataDirty = true;

    /**
     * True only when every connection offset lies within 60 blocks on each axis; set by the render
     * rebuild.
     */
    @Unique
    private boolean stellar$renderBoundsSafe;

    @Shadow
    public abstract void prepareStats();

    @Inject(method = "updateChainShapes()V", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void stellar$reuseChainShapes(CallbackInfo ci) {
        ChainConveyorBlockEntity blockEntity = (ChainConveyorBlockEntity) (Object) this;
        Level level = blockEntity.getLevel();
        // Server-side or level-less entities fall through to the original method uncancelled.
        if (level == null || !level.isClientSide()) {
            return;
        }

        // prepareStats runs first so its return hook can flag a replaced stats map before the
        // dirty check below.
        prepareStats();
        if (this.stellar$cachedShapes == null || this.stellar$shapeDataDirty || this.stellar$shapeStats != this.connectionStats) {
            stellar$rebuildChainShapes(blockEntity);
        }

        // Cancelling after registration replaces the original shape rebuild entirely on the
        // client.
        ChainConveyorInteractionHandler.loadedChains.get(level).put(blockEntity.getBlockPos(), this.stellar$cachedShapes);
        ci.cancel();
    }

    @Unique
    private void stellar$rebuildChainShapes(ChainConveyorBlockEntity blockEntity) {
        BlockPos worldPosition = blockEntity.getBlockPos();
        Vec3 origin = Vec3.atLowerCornerOf(worldPosition);
        List<ChainConveyorShape> shapes = new ArrayList<>(this.connections.size() + 1);
        // The first shape is a box at the block's own bottom centre in local coordinates. Each
        // connection with stats then adds an oriented box whose ends are made relative by
        // subtracting the block's corner: a start at world (10.5, 65, 3.5) for a block at (10, 64,
        // 3) becomes (0.5, 1, 0.5).
        shapes.add(new ChainConveyorShape.ChainConveyorBB(Vec3.atBottomCenterOf(BlockPos.ZERO)));

        for (BlockPos target : this.connections) {
            ChainConveyorBlockEntity.ConnectionStats stats = this.connectionStats.get(target);
            // Connections without stats get no shape.
            if (stats == null) {
                continue;
            }
            shapes.add(new ChainConveyorShape.ChainConveyorOBB(target, stats.start().subtract(origin), stats.end().subtract(origin)));
        }

        this.stellar$shapeStats = this.connectionStats;
        // List.copyOf gives an unmodifiable copy, so the list shared through loadedChains cannot
        // be changed by its readers.
        this.stellar$cachedShapes = List.copyOf(shapes);
        this.stellar$shapeDataDirty = false;
    }

    @Override
    public ChainConveyorRenderConnection[] stellar$getRenderConnections() {
        // Stats are prepared only when absent, so a caller arriving before any shape update still
        // gets data.
        if (this.connectionStats == null) {
            prepareStats();
        }
        if (this.stellar$renderDataDirty || this.stellar$renderStats != this.connectionStats) {
            stellar$rebuildRenderConnections();
        }
        // Returns the cached array itself, not a copy.
        return this.stellar$renderConnections;
    }

    @Override
    public boolean stellar$canUseBlockEntityFrustum() {
        // False whenever the render cache is stale, so this stays false until
        // stellar$getRenderConnections has rebuilt the data.
        return !this.stellar$renderDataDirty && this.stellar$renderStats == this.connectionStats && this.stellar$renderBoundsSafe;
    }

    @Inject(method = "prepareStats()V", at = @At("RETURN"), remap = false, require = 1)
    private void stellar$detectPreparedStatsChange(CallbackInfo ci) {
        // Reference comparison: a new map from prepareStats marks a cache dirty even if its
        // contents are equal.
        if (this.stellar$shapeStats != this.connectionStats) {
            this.stellar$shapeDataDirty = true;
        }
        if (this.stellar$renderStats != this.connectionStats) {
            this.stellar$renderDataDirty = true;
        }
    }

    @Unique
    private void stellar$rebuildRenderConnections() {
        ChainConveyorBlockEntity blockEntity = (ChainConveyorBlockEntity) (Object) this;
        BlockPos worldPosition = blockEntity.getBlockPos();
        List<ChainConveyorRenderConnection> renderConnections = new ArrayList<>(this.connections.size());
        boolean renderBoundsSafe = true;

        for (BlockPos connection : this.connections) {
            // Connections are treated as offsets here; one like (61, 0, 0) clears the flag, yet it
            // still gets a render connection if it has stats.
            if (Math.abs(connection.getX()) > 60 || Math.abs(connection.getY()) > 60 || Math.abs(connection.getZ()) > 60) {
                renderBoundsSafe = false;
            }

            ChainConveyorBlockEntity.ConnectionStats stats = this.connectionStats.get(connection);
            if (stats != null) {
                renderConnections.add(ChainConveyorRenderConnection.compile(worldPosition, connection, stats));
            }
        }

        this.stellar$renderStats = this.connectionStats;
        this.stellar$renderConnections = renderConnections.toArray(ChainConveyorRenderConnection[]::new);
        this.stellar$renderBoundsSafe = renderBoundsSafe;
        this.stellar$renderDataDirty = false;
    }

    /**
     * The edit hooks run at HEAD, before the change; since the flags are only read at the next
     * use, the rebuild still sees the edited connections.
     */
    @Inject(method = "addConnectionTo(Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), remap = false, require = 1)
    private void stellar$dirtyConnectionDataOnAdd(BlockPos target, CallbackInfoReturnable<Boolean> cir) {
        stellar$markConnectionDataDirty();
    }

    @Inject(method = "removeConnectionTo(Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), remap = false, require = 1)
    private void stellar$dirtyConnectionDataOnRemove(BlockPos target, CallbackInfoReturnable<Boolean> cir) {
        stellar$markConnectionDataDirty();
    }

    @Inject(method = "removeInvalidConnections()V", at = @At("HEAD"), remap = false, require = 1)
    private void stellar$dirtyConnectionDataOnValidation(CallbackInfo ci) {
        stellar$markConnectionDataDirty();
    }

    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V", at = @At("HEAD"), remap = false, require = 1)
    private void stellar$dirtyConnectionDataOnRead(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        stellar$markConnectionDataDirty();
    }

    @Inject(method = "transform(Lnet/minecraft/world/level/block/entity/BlockEntity;Lcom/simibubi/create/content/contraptions/StructureTransform;)V", at = @At("HEAD"), remap = false, require = 1)
    private void stellar$dirtyConnectionDataOnTransform(BlockEntity blockEntity, StructureTransform transform, CallbackInfo ci) {
        stellar$markConnectionDataDirty();
    }

    @Inject(method = "invalidate()V", at = @At("HEAD"), remap = false, require = 1)
    private void stellar$clearConnectionData(CallbackInfo ci) {
        // Dropping the cached lists and stat references forces a full rebuild, and the empty array
        // keeps the render field non-null until then.
        this.stellar$cachedShapes = null;
        this.stellar$renderConnections = new ChainConveyorRenderConnection[0];
        this.stellar$shapeStats = null;
        this.stellar$renderStats = null;
        stellar$markConnectionDataDirty();
    }

    @Unique
    private void stellar$markConnectionDataDirty() {
        this.stellar$shapeDataDirty = true;
        this.stellar$renderDataDirty = true;
    }
}
