package org.quatelor.stellarcreateoptimization.client.waterwheel;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;
import org.quatelor.stellarcreateoptimization.client.render.RenderResourceBudget;

public final class PersistentKineticVboCache {
    private static long generation = 1L;

    /**
     * Pairs an array with its budget lease; both are always released together.
     */
    private record PooledInstanceArray(float[] data, RenderResourceBudget.Lease budget) {}

    private static final class ShaftPassMetrics {
        private long requestsThisFrame;
        private long instancesThisFrame;
        private long bucketsThisFrame;
        private long submittedVerticesThisFrame;
        private long drawCallsThisFrame;
        private long uploadedBytesThisFrame;
        private long buildUploadNanosThisFrame;
        private long requestsThisWindow;
        private long instancesThisWindow;
        private long bucketsThisWindow;
        private long submittedVerticesThisWindow;
        private long drawCallsThisWindow;
        private long uploadedBytesThisWindow;
        private long buildUploadNanosThisWindow;
        private long peakRequests;
        private long peakInstances;
        private long peakBuckets;
        private long peakSubmittedVertices;
        private long peakDrawCalls;
        private long peakUploadedBytes;
        private long peakBuildUploadNanos;

        /**
         * Frame counts are added into the window and peaks before the frame is reset. Resetting
         * earlier would lose the frame.
         */
        private void finishFrame() {
            this.requestsThisWindow += this.requestsThisFrame;
            this.instancesThisWindow += this.instancesThisFrame;
            this.bucketsThisWindow += this.bucketsThisFrame;
            this.submittedVerticesThisWindow += this.submittedVerticesThisFrame;
            this.drawCallsThisWindow += this.drawCallsThisFrame;
            this.uploadedBytesThisWindow += this.uploadedBytesThisFrame;
            this.buildUploadNanosThisWindow += this.buildUploadNanosThisFrame;
            this.peakRequests = Math.max(this.peakRequests, this.requestsThisFrame);
            this.peakInstances = Math.max(this.peakInstances, this.instancesThisFrame);
            this.peakBuckets = Math.max(this.peakBuckets, this.bucketsThisFrame);
            this.peakSubmittedVertices = Math.max(this.peakSubmittedVertices, this.submittedVerticesThisFrame);
            this.peakDrawCalls = Math.max(this.peakDrawCalls, this.drawCallsThisFrame);
            this.peakUploadedBytes = Math.max(this.peakUploadedBytes, this.uploadedBytesThisFrame);
            this.peakBuildUploadNanos = Math.max(this.peakBuildUploadNanos, this.buildUploadNanosThisFrame);
            this.resetFrame();
        }

        /**
         * Only requests, instances and uploaded bytes decide inactivity.
         */
        private boolean isInactive() {
            return this.requestsThisWindow == 0L
                && this.instancesThisWindow == 0L
                && this.uploadedBytesThisWindow == 0L;
        }

        private double averageRequests(long frames) {
            return average(this.requestsThisWindow, frames);
        }

        private double averageInstances(long frames) {
            return average(this.instancesThisWindow, frames);
        }

        private double averageBuckets(long frames) {
            return average(this.bucketsThisWindow, frames);
        }

        private double averageVertices(long frames) {
            return average(this.submittedVerticesThisWindow, frames);
        }

        private double averageDraws(long frames) {
            return average(this.drawCallsThisWindow, frames);
        }

        private double averageUploadBytes(long frames) {
            return average(this.uploadedBytesThisWindow, frames);
        }

        private double averageBuildUploadNanos(long frames) {
            return average(this.buildUploadNanosThisWindow, frames);
        }

        /**
         * Zero frames gives 0.0 instead of NaN.
         */
        private static double average(long total, long frames) {
            return frames == 0L ? 0.0 : (double)total / (double)frames;
        }

        private void resetFrame() {
            this.requestsThisFrame = 0L;
            this.instancesThisFrame = 0L;
            this.bucketsThisFrame = 0L;
            this.submittedVerticesThisFrame = 0L;
            this.drawCallsThisFrame = 0L;
            this.uploadedBytesThisFrame = 0L;
            this.buildUploadNanosThisFrame = 0L;
        }

        /**
         * Peaks are cleared together with the window totals.
         */
        private void resetWindow() {
            this.requestsThisWindow = 0L;
            this.instancesThisWindow = 0L;
            this.bucketsThisWindow = 0L;
            this.submittedVerticesThisWindow = 0L;
            this.drawCallsThisWindow = 0L;
            this.uploadedBytesThisWindow = 0L;
            this.buildUploadNanosThisWindow = 0L;
            this.peakRequests = 0L;
            this.peakInstances = 0L;
            this.peakBuckets = 0L;
            this.peakSubmittedVertices = 0L;
            this.peakDrawCalls = 0L;
            this.peakUploadedBytes = 0L;
            this.peakBuildUploadNanos = 0L;
        }

        private void reset() {
            this.resetFrame();
            this.resetWindow();
        }
    }

    /**
     * LinkedHashMap keeps each map in first-insertion order, so draws replay in the order entries
     * were queued.
     */
    private static final class DrawQueue {
        private final LinkedHashMap<CacheEntry, PackedInstanceBucket> drawsByEntry = new LinkedHashMap<CacheEntry, PackedInstanceBucket>();
        private final LinkedHashMap<CacheEntry, PackedInstanceBucket> packedDrawsByEntry = new LinkedHashMap<CacheEntry, PackedInstanceBucket>();
        private final LinkedHashMap<CacheEntry, PackedInstanceBucket> lightDrawsByEntry = new LinkedHashMap<CacheEntry, PackedInstanceBucket>();
        private final LinkedHashMap<CacheEntry, PackedInstanceBucket> coloredDrawsByEntry = new LinkedHashMap<CacheEntry, PackedInstanceBucket>();
        private boolean attached = true;

        private boolean isEmpty() {
            return this.drawsByEntry.isEmpty()
                && this.packedDrawsByEntry.isEmpty()
                && this.lightDrawsByEntry.isEmpty()
                && this.coloredDrawsByEntry.isEmpty();
        }

        private void detach() {
            this.attached = false;
        }

        private void attach() {
            this.attached = true;
        }

        /**
         * An entry counts as queued if any of the four maps holds it.
         */
        private boolean references(CacheEntry entry) {
            return this.drawsByEntry.containsKey(entry)
                || this.packedDrawsByEntry.containsKey(entry)
                || this.lightDrawsByEntry.containsKey(entry)
                || this.coloredDrawsByEntry.containsKey(entry);
        }

        /**
         * Every bucket's array goes back to the pool before the maps are cleared. Clearing first
         * would drop them without release.
         */
        private void recyclePackedInstances() {
            for (PackedInstanceBucket instances : this.drawsByEntry.values()) {
                instances.recycle();
            }
            for (PackedInstanceBucket instances : this.packedDrawsByEntry.values()) {
                instances.recycle();
            }
            for (PackedInstanceBucket instances : this.lightDrawsByEntry.values()) {
                instances.recycle();
            }
            for (PackedInstanceBucket instances : this.coloredDrawsByEntry.values()) {
                instances.recycle();
            }
            this.drawsByEntry.clear();
            this.packedDrawsByEntry.clear();
            this.lightDrawsByEntry.clear();
            this.coloredDrawsByEntry.clear();
        }
    }

    private static final class PackedInstanceBucket {
        private final int strideFloats;
        private final boolean colored;
        private final boolean light;
        private float[] data;
        private int firstFloat;
        private int floatCount;
        private int instanceCount;
        private RenderResourceBudget.Lease budget;

        private PackedInstanceBucket(int strideFloats, boolean colored, boolean light, float[] data, RenderResourceBudget.Lease budget) {
            this.strideFloats = strideFloats;
            this.colored = colored;
            this.light = light;
            this.data = data;
            this.budget = budget;
        }

        /**
         * Returns null when no pooled array can be acquired, so callers must handle a missing
         * bucket.
         */
        private static PackedInstanceBucket create(int strideFloats, boolean colored, boolean light) {
            PooledInstanceArray storage = PersistentKineticVboCache.acquirePackedInstanceArray(strideFloats);
            if (storage == null) {
                return null;
            }
            return new PackedInstanceBucket(strideFloats, colored, light, storage.data, storage.budget);
        }

        /**
         * Returns false without writing anything when the array can't grow, so instanceCount and
         * floatCount stay in step. The first test catches floatCount + strideFloats overflowing
         * int before ensureCapacity sees a wrapped value.
         */
        private boolean add(Matrix4f pose, int argb, int packedLight) {
            if (this.floatCount > Integer.MAX_VALUE - this.strideFloats
                || !this.ensureCapacity(this.floatCount + this.strideFloats)) {
                return false;
            }
            int offset = this.floatCount;
            // The full 16-float matrix is written only for a plain 16-float stride. Colored or lit
            // instances always use the 12-float compact form, so their extra data starts at offset
            // 12.
            if (!this.colored && !this.light && this.strideFloats == 16) {
                this.data[offset++] = pose.m00();
                this.data[offset++] = pose.m01();
                this.data[offset++] = pose.m02();
                this.data[offset++] = pose.m03();
                this.data[offset++] = pose.m10();
                this.data[offset++] = pose.m11();
                this.data[offset++] = pose.m12();
                this.data[offset++] = pose.m13();
                this.data[offset++] = pose.m20();
                this.data[offset++] = pose.m21();
                this.data[offset++] = pose.m22();
                this.data[offset++] = pose.m23();
                this.data[offset++] = pose.m30();
                this.data[offset++] = pose.m31();
                this.data[offset++] = pose.m32();
                this.data[offset++] = pose.m33();
            } else {
                // Compact affine form: each basis column followed by one translation component.
                this.data[offset++] = pose.m00();
                this.data[offset++] = pose.m01();
                this.data[offset++] = pose.m02();
                this.data[offset++] = pose.m30();
                this.data[offset++] = pose.m10();
                this.data[offset++] = pose.m11();
                this.data[offset++] = pose.m12();
                this.data[offset++] = pose.m31();
                this.data[offset++] = pose.m20();
                this.data[offset++] = pose.m21();
                this.data[offset++] = pose.m22();
                this.data[offset++] = pose.m32();
            }
            // Color wins over light: a colored instance never stores light. The color is stored as
            // RGBA in 0..1, while argb has alpha in the top byte. For example, 0x80FF0000 becomes
            // 1.0, 0.0, 0.0, 0.502.
            if (this.colored) {
                this.data[offset++] = (float)((argb >>> 16) & 0xFF) / 255.0f;
                this.data[offset++] = (float)((argb >>> 8) & 0xFF) / 255.0f;
                this.data[offset++] = (float)(argb & 0xFF) / 255.0f;
                this.data[offset++] = (float)(argb >>> 24 & 0xFF) / 255.0f;
            } else if (this.light) {
                // Each 16-bit half is at most 65535, which a float holds exactly. For example,
                // 0x00F000F0 is stored as 240.0, 240.0.
                this.data[offset++] = packedLight & 0xFFFF;
                this.data[offset++] = packedLight >>> 16 & 0xFFFF;
            }
            this.floatCount = offset;
            ++this.instanceCount;
            return true;
        }

        /**
         * Copies only the live range, so instances already consumed are not uploaded.
         */
        private void copyTo(FloatBuffer target) {
            target.put(this.data, this.firstFloat, this.floatCount - this.firstFloat);
        }

        /**
         * Reads the instance at firstFloat, so the bucket must hold at least one instance.
         */
        private void firstPose(Matrix4f target) {
            int offset = this.firstFloat;
            if (!this.colored && !this.light && this.strideFloats == 16) {
                target.set(
                    this.data[offset], this.data[offset + 1], this.data[offset + 2], this.data[offset + 3],
                    this.data[offset + 4], this.data[offset + 5], this.data[offset + 6], this.data[offset + 7],
                    this.data[offset + 8], this.data[offset + 9], this.data[offset + 10], this.data[offset + 11],
                    this.data[offset + 12], this.data[offset + 13], this.data[offset + 14], this.data[offset + 15]);
                return;
            }
            // The compact form drops the fourth row, which is rebuilt here as 0, 0, 0, 1.
            // Translation comes from floats 3, 7 and 11.
            target.set(
                this.data[offset], this.data[offset + 1], this.data[offset + 2], 0.0f,
                this.data[offset + 4], this.data[offset + 5], this.data[offset + 6], 0.0f,
                this.data[offset + 8], this.data[offset + 9], this.data[offset + 10], 0.0f,
                this.data[offset + 3], this.data[offset + 7], this.data[offset + 11], 1.0f);
        }

        private int firstColor() {
            // Valid only for colored buckets, which always use the 12-float pose. Rounding value *
            // 255 gives back the original byte exactly.
            int offset = this.firstFloat + 12;
            int red = Math.round(this.data[offset] * 255.0f);
            int green = Math.round(this.data[offset + 1] * 255.0f);
            int blue = Math.round(this.data[offset + 2] * 255.0f);
            int alpha = Math.round(this.data[offset + 3] * 255.0f);
            return alpha << 24 | red << 16 | green << 8 | blue;
        }

        private int firstPackedLight() {
            int offset = this.firstFloat + 12;
            // Reverses add(): the low and high halves are rejoined into one packed int.
            return (int)this.data[offset] | (int)this.data[offset + 1] << 16;
        }

        /**
         * Drops the oldest instance by moving the window start. Its floats stay in the array until
         * ensureCapacity compacts them.
         */
        private void consumeFirst() {
            this.firstFloat += this.strideFloats;
            --this.instanceCount;
        }

        /**
         * Undoes the most recent add(). It throws when no whole instance is left past firstFloat.
         */
        private void removeLast() {
            if (this.instanceCount == 0 || this.floatCount - this.firstFloat < this.strideFloats) {
                throw new IllegalStateException("No queued kinetic instance to roll back");
            }
            this.floatCount -= this.strideFloats;
            --this.instanceCount;
        }

        /**
         * Growth doubles the length until it fits, for example 64 with 80 required becomes 128. If
         * doubling would pass Integer.MAX_VALUE, it jumps straight to required. The move also
         * compacts: only [firstFloat, floatCount) is copied and firstFloat goes back to 0.
         */
        private boolean ensureCapacity(int required) {
            if (required <= this.data.length) {
                return true;
            }
            int capacity = this.data.length;
            while (capacity < required) {
                if (capacity > Integer.MAX_VALUE / 2) {
                    capacity = required;
                    break;
                }
                capacity *= 2;
            }
            PooledInstanceArray replacement = PersistentKineticVboCache.acquirePackedInstanceArray(capacity);
            if (replacement == null) {
                return false;
            }
            float[] previousData = this.data;
            RenderResourceBudget.Lease previousBudget = this.budget;
            // The fields are switched inside the try, so a failure hands back only the new array.
            // The old array is released only after the copy succeeded.
            try {
                System.arraycopy(this.data, this.firstFloat, replacement.data, 0, this.floatCount - this.firstFloat);
                this.floatCount -= this.firstFloat;
                this.firstFloat = 0;
                this.data = replacement.data;
                this.budget = replacement.budget;
            } catch (Throwable throwable) {
                PersistentKineticVboCache.releasePackedInstanceArray(replacement.data, replacement.budget);
                throw throwable;
            }
            PersistentKineticVboCache.releasePackedInstanceArray(previousData, previousBudget);
            return true;
        }

        /**
         * A second call does nothing because data is already null. After this the bucket has no
         * array to add into.
         */
        private void recycle() {
            if (this.data == null) {
                return;
            }
            PersistentKineticVboCache.releasePackedInstanceArray(this.data, this.budget);
            this.data = null;
            this.instanceCount = 0;
            this.floatCount = 0;
            this.firstFloat = 0;
            this.budget = null;
        }
    }

    /**
     * This is a small lookup cache with 16 general slots and directSlotsPerPass slots per pass.
     * Main-pass direct slots come first, then shadow-pass slots. Slots whose entry is closed or
     * whose model was collected are cleared as lookups pass over them.
     */
    private static final class MachineHandles {
        private static final int CAPACITY = 16;
        private final int directSlotsPerPass;
        private final HandleKey[] keys = new HandleKey[CAPACITY];
        private final CacheEntry[] entries = new CacheEntry[CAPACITY];
        private final HandleKey[] directKeys;
        private final CacheEntry[] directEntries;
        /**
         * One round-robin cursor per pass: index 0 is the main pass and index 1 the shadow pass.
         */
        private final int[] nextDirectReplacement = new int[2];
        private int nextReplacement;

        private MachineHandles() {
            this(2);
        }

        private MachineHandles(int directSlotsPerPass) {
            this.directSlotsPerPass = directSlotsPerPass;
            this.directKeys = new HandleKey[directSlotsPerPass * 2];
            this.directEntries = new CacheEntry[directSlotsPerPass * 2];
        }

        /**
         * Takes the key fields unpacked, so a caller can probe the direct slots without building a
         * CacheKey.
         */
        private CacheEntry findDirect(
            SuperByteBuffer model,
            BlockState state,
            BlockState material,
            int packedLight,
            boolean shadowPass,
            boolean instanceLight,
            KineticIrisVboBuilder.Layout layout,
            int renderedEntity,
            int renderedBlockEntity,
            int renderedItem,
            long generation
        ) {
            // Shadow-pass slots follow the main-pass slots.
            int start = shadowPass ? this.directSlotsPerPass : 0;
            for (int index = start; index < start + this.directSlotsPerPass; ++index) {
                HandleKey key = this.directKeys[index];
                CacheEntry entry = this.directEntries[index];
                if (key == null || entry == null) {
                    continue;
                }
                if (!entry.closed && key.model.get() != null) {
                    if (key.matches(model, state, material, packedLight, shadowPass, instanceLight, layout, renderedEntity, renderedBlockEntity, renderedItem, generation)) {
                        return entry;
                    }
                } else {
                    this.directKeys[index] = null;
                    this.directEntries[index] = null;
                }
            }
            return null;
        }

        /**
         * Direct slots are searched first. A hit in the general slots is promoted into the direct
         * slots of its pass.
         */
        private CacheEntry find(CacheKey key) {
            CacheEntry direct = this.findDirect(
                key.model,
                key.state,
                key.material,
                key.packedLight,
                key.shadowPass,
                key.instanceLight,
                key.layout,
                key.renderedIds.entity(),
                key.renderedIds.blockEntity(),
                key.renderedIds.item(),
                key.generation);
            if (direct != null) {
                return direct;
            }
            for (int index = 0; index < CAPACITY; ++index) {
                HandleKey handleKey = this.keys[index];
                CacheEntry entry = this.entries[index];
                if (handleKey == null || entry == null) {
                    continue;
                }
                if (!entry.closed && handleKey.model.get() != null) {
                    if (handleKey.matches(key)) {
                        this.rememberDirect(handleKey, entry);
                        return entry;
                    }
                } else {
                    this.keys[index] = null;
                    this.entries[index] = null;
                }
            }
            return null;
        }

        /**
         * A live matching key keeps its slot and only its entry is replaced. Otherwise the first
         * free or stale slot is taken. With none free, slots are overwritten round-robin through
         * nextReplacement.
         */
        private void remember(CacheKey key, CacheEntry entry) {
            int reusable = -1;
            for (int index = 0; index < CAPACITY; ++index) {
                HandleKey handleKey = this.keys[index];
                CacheEntry existing = this.entries[index];
                if (handleKey != null && existing != null && !existing.closed && handleKey.matches(key)) {
                    this.entries[index] = entry;
                    this.rememberDirect(handleKey, entry);
                    return;
                }
                if (reusable < 0 && (handleKey == null || existing == null || existing.closed || handleKey.model.get() == null)) {
                    reusable = index;
                }
            }
            int index = reusable >= 0 ? reusable : this.nextReplacement;
            HandleKey handleKey = new HandleKey(key);
            this.keys[index] = handleKey;
            this.entries[index] = entry;
            this.rememberDirect(handleKey, entry);
            this.nextReplacement = (index + 1) % CAPACITY;
        }

        /**
         * Each pass keeps at most one direct slot per model: a slot holding the same model is
         * overwritten. Otherwise a stale slot is used, or the next round-robin slot of that pass.
         */
        private void rememberDirect(HandleKey key, CacheEntry entry) {
            int pass = key.shadowPass ? 1 : 0;
            int start = pass * this.directSlotsPerPass;
            int reusable = -1;
            SuperByteBuffer model = key.model.get();
            for (int index = start; index < start + this.directSlotsPerPass; ++index) {
                HandleKey directKey = this.directKeys[index];
                CacheEntry directEntry = this.directEntries[index];
                if (directKey != null && directEntry != null && !directEntry.closed && directKey.model.get() == model) {
                    this.directKeys[index] = key;
                    this.directEntries[index] = entry;
                    return;
                }
                if (reusable < 0 && (directKey == null || directEntry == null || directEntry.closed || directKey.model.get() == null)) {
                    reusable = index;
                }
            }
            int index = reusable >= 0 ? reusable : start + this.nextDirectReplacement[pass];
            this.directKeys[index] = key;
            this.directEntries[index] = entry;
            this.nextDirectReplacement[pass] = (index - start + 1) % this.directSlotsPerPass;
        }
    }

    /**
     * Holds the model weakly, so a cached handle does not keep the model alive. State and material
     * are compared by identity, and renderedIds by equals.
     */
    private static final class HandleKey {
        private final WeakReference<SuperByteBuffer> model;
        private final BlockState state;
        private final BlockState material;
        private final int packedLight;
        private final boolean shadowPass;
        private final boolean instanceLight;
        private final KineticIrisVboBuilder.Layout layout;
        private final KineticIrisVboBuilder.RenderedIds renderedIds;
        private final long generation;

        private HandleKey(CacheKey key) {
            this.model = new WeakReference<SuperByteBuffer>(key.model);
            this.state = key.state;
            this.material = key.material;
            this.packedLight = key.packedLight;
            this.shadowPass = key.shadowPass;
            this.instanceLight = key.instanceLight;
            this.layout = key.layout;
            this.renderedIds = key.renderedIds;
            this.generation = key.generation;
        }

        /**
         * Generation is part of the match, so a key from another generation never matches.
         */
        private boolean matches(CacheKey key) {
            return this.model.get() == key.model
                && this.state == key.state
                && this.material == key.material
                && this.packedLight == key.packedLight
                && this.shadowPass == key.shadowPass
                && this.instanceLight == key.instanceLight
                && this.layout == key.layout
                && this.renderedIds.equals(key.renderedIds)
                && this.generation == key.generation;
        }

        private boolean matches(
            SuperByteBuffer model,
            BlockState state,
            BlockState material,
            int packedLight,
            boolean shadowPass,
            boolean instanceLight,
            KineticIrisVboBuilder.Layout layout,
            int renderedEntity,
            int renderedBlockEntity,
            int renderedItem,
            long generation
        ) {
            return this.model.get() == model
                && this.state == state
                && this.material == material
                && this.packedLight == packedLight
                && this.shadowPass == shadowPass
                && this.instanceLight == instanceLight
                && this.layout == layout
                && this.renderedIds.entity() == renderedEntity
                && this.renderedIds.blockEntity() == renderedBlockEntity
                && this.renderedIds.item() == renderedItem
                && this.generation == generation;
        }
    }

    private static final class CacheKey {
        private final SuperByteBuffer model;
        private final BlockState state;
        private final BlockState material;
        private final int packedLight;
        private final boolean shadowPass;
        private final boolean instanceLight;
        private final KineticIrisVboBuilder.Layout layout;
        private final KineticIrisVboBuilder.RenderedIds renderedIds;
        private final long generation;
        private final int hash;

        private CacheKey(
            SuperByteBuffer model,
            BlockState state,
            BlockState material,
            int packedLight,
            boolean shadowPass,
            boolean instanceLight,
            KineticIrisVboBuilder.Layout layout,
            KineticIrisVboBuilder.RenderedIds renderedIds,
            long generation
        ) {
            this.model = model;
            this.state = state;
            this.material = material;
            this.packedLight = packedLight;
            this.shadowPass = shadowPass;
            this.instanceLight = instanceLight;
            this.layout = layout;
            this.renderedIds = renderedIds;
            this.generation = generation;
            // Identity hashes agree with the == checks in equals. The hash is computed once
            // because every field is final.
            int result = System.identityHashCode(model);
            result = 31 * result + System.identityHashCode(state);
            result = 31 * result + System.identityHashCode(material);
            result = 31 * result + packedLight;
            result = 31 * result + Boolean.hashCode(shadowPass);
            result = 31 * result + Boolean.hashCode(instanceLight);
            result = 31 * result + layout.hashCode();
            result = 31 * result + renderedIds.hashCode();
            this.hash = 31 * result + Long.hashCode(generation);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CacheKey)) {
                return false;
            }
            CacheKey key = (CacheKey)other;
            return this.model == key.model
                && this.state == key.state
                && this.material == key.material
                && this.packedLight == key.packedLight
                && this.shadowPass == key.shadowPass
                && this.instanceLight == key.instanceLight
                && this.layout == key.layout
                && this.renderedIds.equals(key.renderedIds)
                && this.generation == key.generation;
        }

        @Override
        public int hashCode() {
            return this.hash;
        }
    }
}
