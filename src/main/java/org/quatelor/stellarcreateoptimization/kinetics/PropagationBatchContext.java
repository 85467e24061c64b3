/*
 * Batches kinetic propagation work on one thread between enter() and the close of the outermost
 * Scope. During a batch, sendData calls on eligible block entities are queued once each and
 * flushed in first-deferral order when the batch ends. Neighbour lists and gear modifiers are also
 * cached for simple shafts and cogwheels. Each cached entry is checked against the block states
 * recorded when it was stored. Nested enter() calls share one Batch through a depth counter, so
 * only the outermost close flushes. Outside a batch, every public method is a no-op that reports a
 * miss or false.
 */
package org.quatelor.stellarcreateoptimization.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.kinetics.simpleRelays.SimpleKineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.encased.EncasedCogwheelBlock;
import com.simibubi.create.content.kinetics.simpleRelays.encased.EncasedShaftBlock;
import com.simibubi.create.foundation.blockEntity.SyncedBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PropagationBatchContext {
    /**
     * One Batch per thread, so work on another thread never sees or flushes this thread's batch.
     */
    private static final ThreadLocal<Batch> CURRENT = new ThreadLocal<>();
    /**
     * True only when the public sendData a class inherits or declares is SyncedBlockEntity's own.
     * Classes with an override keep their immediate sends. ClassValue computes this once per
     * class.
     */
    private static final ClassValue<Boolean> USES_DEFAULT_SEND_DATA = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod("sendData").getDeclaringClass() == SyncedBlockEntity.class;
            } catch (NoSuchMethodException ignored) {
                return false;
            }
        }
    };

    private PropagationBatchContext() {
    }

    /**
     * A nested enter() reuses the thread's batch and only raises depth. Every Scope returned must
     * be closed for the batch to flush.
     */
    public static Scope enter() {
        Batch batch = CURRENT.get();
        if (batch == null) {
            batch = new Batch();
            CURRENT.set(batch);
        }
        batch.depth++;
        return new Scope(batch);
    }

    public static boolean deferSendData(KineticBlockEntity blockEntity) {
        Batch batch = CURRENT.get();
        // A false return tells the caller to send the data itself, which happens outside a batch
        // or for classes that override sendData.
        if (batch == null || !USES_DEFAULT_SEND_DATA.get(blockEntity.getClass())) return false;
        batch.deferSendData(blockEntity);
        return true;
    }

    public static List<KineticBlockEntity> getCachedNeighbours(KineticBlockEntity blockEntity) {
        Batch batch = CURRENT.get();
        return batch != null && canCacheNeighbours(blockEntity) ? batch.getCachedNeighbours(blockEntity) : null;
    }

    public static void cacheNeighbours(KineticBlockEntity blockEntity, List<KineticBlockEntity> neighbours) {
        Batch batch = CURRENT.get();
        if (batch != null && canCacheNeighbours(blockEntity)) batch.cacheNeighbours(blockEntity, neighbours);
    }

    public static Float getCachedGearModifier(KineticBlockEntity from, KineticBlockEntity to) {
        Batch batch = CURRENT.get();
        return batch != null && canCacheGearEdge(from, to) ? batch.getCachedGearModifier(from, to) : null;
    }

    public static void cacheGearModifier(
            KineticBlockEntity from, KineticBlockEntity to, float modifier
    ) {
        Batch batch = CURRENT.get();
        if (batch != null && canCacheGearEdge(from, to)) batch.cacheGearModifier(from, to, modifier);
    }

    private static boolean canCacheNeighbours(KineticBlockEntity blockEntity) {
        // Exact class matches, not instanceof, so subclasses and other blocks, whose connections
        // may differ, never use the neighbour cache.
        if (blockEntity.getClass() != SimpleKineticBlockEntity.class) return false;
        Class<?> blockClass = blockEntity.getBlockState().getBlock().getClass();
        return blockClass == CogWheelBlock.class
                || blockClass == ShaftBlock.class
                || blockClass == EncasedShaftBlock.class
                || blockClass == EncasedCogwheelBlock.class;
    }

    private static boolean canCacheGearEdge(KineticBlockEntity from, KineticBlockEntity to) {
        // Both ends must be plain SimpleKineticBlockEntity instances on cogwheel or encased
        // cogwheel blocks for a modifier to be cached or read.
        return from.getClass() == SimpleKineticBlockEntity.class
                && to.getClass() == SimpleKineticBlockEntity.class
                && isGearBlock(from) && isGearBlock(to);
    }

    private static boolean isGearBlock(KineticBlockEntity blockEntity) {
        Class<?> blockClass = blockEntity.getBlockState().getBlock().getClass();
        return blockClass == CogWheelBlock.class || blockClass == EncasedCogwheelBlock.class;
    }

    private static final class Batch {
        private int depth;
        private boolean closed;
        /**
         * An identity set removes duplicates, and the list keeps first-deferral order, so an
         * entity deferred many times is sent once.
         */
        private final Set<KineticBlockEntity> deferredSet = Collections.newSetFromMap(new IdentityHashMap<>());
        private final List<KineticBlockEntity> deferredInOrder = new ArrayList<>();
        private final Map<KineticBlockEntity, NeighbourEntry> neighbours = new IdentityHashMap<>();
        private final Map<KineticBlockEntity, Map<KineticBlockEntity, EdgeEntry>> gearModifiers =
                new IdentityHashMap<>();

        private void deferSendData(KineticBlockEntity blockEntity) {
            if (deferredSet.add(blockEntity)) deferredInOrder.add(blockEntity);
        }

        private List<KineticBlockEntity> getCachedNeighbours(KineticBlockEntity blockEntity) {
            NeighbourEntry cached = neighbours.get(blockEntity);
            // A cached list is trusted only while the owner's BlockState is the same instance that
            // was stored with it.
            if (cached == null || cached.state != blockEntity.getBlockState()) return null;
            Level level = blockEntity.getLevel();
            if (level == null) return null;

            List<KineticBlockEntity> live = null;
            for (int index = 0; index < cached.neighbours.size(); index++) {
                KineticBlockEntity neighbour = cached.neighbours.get(index);
                BlockEntity current = level.getBlockEntity(neighbour.getBlockPos());
                // A neighbour is dropped if another block entity now occupies its position or if
                // it has been removed. The filtered list is built lazily at the first dropped
                // entry and seeded with the entries before it. For example, with [A,B,C] and B
                // stale, it becomes [A], then [A,C].
                if (current != neighbour || neighbour.isRemoved()) {
                    if (live == null) {
                        live = new ArrayList<>(cached.neighbours.size() - 1);
                        live.addAll(cached.neighbours.subList(0, index));
                    }
                } else if (live != null) {
                    live.add(neighbour);
                }
            }
            // Callers always get a fresh mutable list, while the cache keeps an immutable copy
            // that their changes cannot touch.
            if (live == null) return new ArrayList<>(cached.neighbours);
            cached = new NeighbourEntry(cached.state, List.copyOf(live));
            neighbours.put(blockEntity, cached);
            return live;
        }

        private void cacheNeighbours(KineticBlockEntity blockEntity, List<KineticBlockEntity> connected) {
            neighbours.put(blockEntity, new NeighbourEntry(blockEntity.getBlockState(), List.copyOf(connected)));
        }

        private Float getCachedGearModifier(KineticBlockEntity from, KineticBlockEntity to) {
            Map<KineticBlockEntity, EdgeEntry> fromEdges = gearModifiers.get(from);
            if (fromEdges == null) return null;
            EdgeEntry edge = fromEdges.get(to);
            // A hit requires both endpoint states to be the exact instances recorded with the
            // modifier. Any state change at either end turns the lookup into a null miss.
            return edge != null && edge.fromState == from.getBlockState() && edge.toState == to.getBlockState()
                    ? edge.modifier : null;
        }

        private void cacheGearModifier(
                KineticBlockEntity from, KineticBlockEntity to, float modifier
        ) {
            gearModifiers.computeIfAbsent(from, ignored -> new IdentityHashMap<>()).put(
                    to, new EdgeEntry(from.getBlockState(), to.getBlockState(), modifier)
            );
        }

        private void close() {
            // The closed flag stops a second close from driving depth below zero, and only the
            // close that brings depth to zero flushes the queue.
            if (closed || --depth > 0) return;
            closed = true;
            // The thread-local is cleared before flushing, so sendData calls made during the flush
            // find no batch and run at once instead of being queued again.
            CURRENT.remove();
            for (KineticBlockEntity blockEntity : deferredInOrder) {
                // Entities whose level has become null are skipped.
                if (blockEntity.getLevel() != null) blockEntity.sendData();
            }
        }
    }

    private record NeighbourEntry(
            BlockState state, List<KineticBlockEntity> neighbours
    ) {
    }

    private record EdgeEntry(BlockState fromState, BlockState toState, float modifier) {
    }

    public static final class Scope implements AutoCloseable {
        private Batch batch;

        private Scope(Batch batch) {
            this.batch = batch;
        }

        @Override
        public void close() {
            // Nulling the field makes repeated close() calls on one Scope harmless, so each Scope
            // lowers the depth at most once.
            if (batch == null) return;
            Batch closing = batch;
            batch = null;
            closing.close();
        }
    }
}
