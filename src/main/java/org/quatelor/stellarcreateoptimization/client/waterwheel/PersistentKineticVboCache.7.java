package org.quatelor.stellarcreateoptimization.client.waterwheel;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.client.render.RenderResourceBudget;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class PersistentKineticVboCache {

    /**
     * Access order is on, so iteration starts at the least recently read or written entry, and
     * every get() moves that entry to the end.
     */
    private static final LinkedHashMap<CacheKey, CacheEntry> CACHE = new LinkedHashMap<>(
            128,
            0.75F,
            true
    );

    private static final IdentityHashMap<Object, LinkedHashMap<RenderType, DrawQueue>> QUEUED_DRAWS = new IdentityHashMap<>();
    private static final IdentityHashMap<DrawQueue, Boolean> FLUSHING_DRAWS = new IdentityHashMap<>();
    private static final IdentityHashMap<CacheEntry, Boolean> RETIRED_ENTRIES = new IdentityHashMap<>();
    private static final CacheStats STATS = new CacheStats();
    private static final ShaftMetrics SHAFT_METRICS = new ShaftMetrics();
    private static final ArrayDeque<PooledInstanceArray> PACKED_INSTANCE_ARRAY_POOL = new ArrayDeque<>();
    private static final Matrix4f INSTANCE_POSE_SCRATCH = new Matrix4f();
    private static long pooledInstanceFloats;
    private static MachineHandles spoutHandles = new MachineHandles(3);
    private static long frame = 1L;
    private static long cachedBytes;
    private static long externalMeshBytes;
    private static boolean disabledUntilReload;
    private static boolean failureLogged;
    private static BuildSession activeBuild;
    private static int shaftInstanceBufferId;
    private static FloatBuffer shaftInstanceData;
    private static RenderResourceBudget.Lease shaftInstanceCpuBudget;
    private static RenderResourceBudget.Lease shaftInstanceGpuBudget;
    private static long shaftInstanceGpuBytes;
    private enum Eligibility {
        NOT_WATER_WHEEL,
        ELIGIBLE,
        CONFIG_DISABLED,
        SHADER_INACTIVE,
        BACKEND_ACTIVE,
        DEBUGGER_ACTIVE,
        UNSUPPORTED_SUBCLASS,
        INVALID_ENTITY,
        WRONG_BUFFER,
        WRONG_CONSUMER,
        NON_RIGID_POSE,
        NON_IDENTITY_LOCAL
    }

    private static boolean queueAndReset(SuperByteBuffer buffer,
                                         PersistentKineticBufferContextAccess source,
                                         Matrix4f instance,
                                         int colorOverride,
                                         CacheEntry entry) {
        return queueAndReset(buffer, queueFor(source), instance, colorOverride, entry, false, 0);
    }

    private static boolean queueAndReset(SuperByteBuffer buffer,
                                         PersistentKineticBufferContextAccess source,
                                         Matrix4f instance,
                                         int colorOverride,
                                         CacheEntry entry,
                                         boolean rigidValidated,
                                         int packedLight) {
        return queueAndReset(buffer, queueFor(source), instance, colorOverride, entry, rigidValidated, packedLight);
    }

    private static boolean queueAndReset(SuperByteBuffer buffer,
                                         Object cacheOwner,
                                         RenderType type,
                                         DrawQueue cachedQueue,
                                         PoseStack pose,
                                         Direction.Axis axis,
                                         float angle,
                                         int colorOverride,
                                         CacheEntry entry) {
        return queueAndReset(
                buffer,
                queueFor(cacheOwner, type, cachedQueue),
                exactInstancePose(pose, axis, angle),
                colorOverride,
                entry,
                false,
                0
        );
    }

    private static boolean queueAndReset(SuperByteBuffer buffer,
                                         DrawQueue queue,
                                         Matrix4f instance,
                                         int colorOverride,
                                         CacheEntry entry,
                                         boolean rigidValidated,
                                         int packedLight) {
        boolean created = false;
        boolean colored = false;
        LinkedHashMap<CacheEntry, PackedInstanceBucket> map;
        PackedInstanceBucket list;
        // The uncolored buckets are used for the shadow pass or when colorOverride is -1. Every
        // other color goes to the colored bucket.
        if (entry.shadowPass || colorOverride == -1) {
            if (entry.instanceLight) {
                map = queue.lightDrawsByEntry;
                list = map.get(entry);
                if (list == null) {
                    list = PackedInstanceBucket.create(14, false, true);
                    created = true;
                }
            } else if ((entry.rigidMachineInstance
                    || entry.shaft && StellarClientConfig.shaft().instancedDrawEnabled())
                    && (rigidValidated || KineticVboPolicy.supportsRigidInstancePose(instance))) {
                map = queue.packedDrawsByEntry;
                list = map.get(entry);
                if (list == null) {
                    list = PackedInstanceBucket.create(12, false, false);
                    created = true;
                }
            } else {
                map = queue.drawsByEntry;
                list = map.get(entry);
                if (list == null) {
                    list = PackedInstanceBucket.create(16, false, false);
                    created = true;
                }
            }
        } else {
            map = queue.coloredDrawsByEntry;
            colored = true;
            list = map.get(entry);
            if (list == null) {
                list = PackedInstanceBucket.create(16, true, false);
                created = true;
            }
        }
        // If a bucket could not be created, the instance is not queued.
        if (list == null) {
            return false;
        }

        try {
            // A newly created bucket is not in the map yet, so recycling it on failure is enough
            // to leave the queue unchanged.
            if (!list.add(instance, colorOverride, packedLight)) {
                if (created) {
                    list.recycle();
                }
                return false;
            }
        } catch (Throwable throwable) {
            if (created) {
                list.recycle();
            }
            throw throwable;
        }
        try {
            // The bucket is put in the map only after the instance was added. If put or reset
            // throws, the added instance is rolled back.
            if (created) {
                map.put(entry, list);
            }
            buffer.reset();
        } catch (Throwable throwable) {
            rollbackQueuedInstance(map, entry, list, created);
            throw throwable;
        }

        // Usage and stats are recorded only after the instance is queued, so a failed attempt
        // leaves the counters unchanged.
        entry.lastUsedFrame = frame;
        if (entry.shaft && created) {
            SHAFT_METRICS.recordBucket(entry.shadowPass);
        }
        STATS.queuedInstances += 1L;
        if (colored) {
            STATS.coloredInstances += 1L;
        }
        if (entry.instanceLight) {
            STATS.lightInstancesQueued++;
        }
        if (entry.deployer) {
            DeployerPassStats passStats = STATS.deployerPass(entry.shadowPass);
            passStats.queued++;
            if (created) {
                passStats.buckets++;
            }
        }
        if (entry.shaft) {
            SHAFT_METRICS.recordSubmission(entry.shadowPass, entry.vertexCount);
        }
        return true;
    }

    private static void rollbackQueuedInstance(LinkedHashMap<CacheEntry, PackedInstanceBucket> map,
                                               CacheEntry entry,
                                               PackedInstanceBucket list,
                                               boolean created) {
        // The bucket is removed from the map only when this call created it. A bucket that already
        // existed keeps its earlier instances.
        list.removeLast();
        if (!created) {
            return;
        }
        // The two-argument remove leaves the map alone if the key already points to another
        // bucket.
        map.remove(entry, list);
        list.recycle();
    }

    private static void discardQueuedDraws() {
        // Each queue is detached and its instances recycled before the map is cleared. Retired
        // entries that only these queues referenced can then be closed.
        for (LinkedHashMap<RenderType, DrawQueue> queues : QUEUED_DRAWS.values()) {
            for (DrawQueue queue : queues.values()) {
                queue.detach();
                queue.recyclePackedInstances();
            }
        }
        QUEUED_DRAWS.clear();
        releaseRetiredEntries();
    }

    private static Matrix4f exactInstancePose(PoseStack input, Direction.Axis axis, float angle) {
        // The result is a shared static scratch matrix. It is overwritten by the next call, so
        // callers must use it before calling again.
        Matrix4f pose = INSTANCE_POSE_SCRATCH.set(input.last().pose());
        if (angle == 0.0F) {
            return pose;
        }
        Direction direction = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        // The rotation is about the block center (0.5, 0.5, 0.5), around the positive unit vector
        // of the axis.
        return pose.translate(0.5F, 0.5F, 0.5F)
                .rotate(angle, direction.getStepX(), direction.getStepY(), direction.getStepZ())
                .translate(-0.5F, -0.5F, -0.5F);
    }

    private static PooledInstanceArray acquirePackedInstanceArray(int minimumFloats) {
        // First fit: the first pooled array that is large enough is taken, and its floats leave
        // the pooled total.
        for (Iterator<PooledInstanceArray> iterator = PACKED_INSTANCE_ARRAY_POOL.iterator(); iterator.hasNext();) {
            PooledInstanceArray array = iterator.next();
            if (array.data.length >= minimumFloats) {
                iterator.remove();
                pooledInstanceFloats -= array.data.length;
                return array;
            }
        }
        // Capacity is at least 16 floats, so a request for 5 retains 64 bytes. A null return means
        // the budget refused the request, and the caller must handle it.
        int capacity = Math.max(16, minimumFloats);
        RenderResourceBudget.Lease cpuBudget = RenderResourceBudget.tryRetain(
                0L,
                Math.multiplyExact((long) capacity, Float.BYTES)
        );
        if (cpuBudget == null) {
            return null;
        }
        try {
            return new PooledInstanceArray(new float[capacity], cpuBudget);
        } catch (Throwable throwable) {
            cpuBudget.close();
            throw throwable;
        }
    }

    private static void releasePackedInstanceArray(float[] data, RenderResourceBudget.Lease cpuBudget) {
        if (data == null || cpuBudget == null) {
            return;
        }
        // Keep at most 8 pooled arrays and 4194304 pooled floats in total.
        if (disabledUntilReload
                || data.length > 4194304
                || PACKED_INSTANCE_ARRAY_POOL.size() >= 8
                || pooledInstanceFloats > 4194304 - data.length) {
            // Arrays that are not pooled give their budget back at once. Writing the total check
            // as a subtraction keeps the sum from overflowing.
            cpuBudget.close();
            return;
        }
        try {
            PACKED_INSTANCE_ARRAY_POOL.addLast(new PooledInstanceArray(data, cpuBudget));
            pooledInstanceFloats += data.length;
        } catch (Throwable throwable) {
            cpuBudget.close();
            throw throwable;
        }
    }

    private static void clearPackedInstanceArrayPool() {
        PooledInstanceArray array;
        while ((array = PACKED_INSTANCE_ARRAY_POOL.pollFirst()) != null) {
            pooledInstanceFloats -= array.data.length;
            array.budget.close();
        }
        // The total is reset even if the per-array subtraction drifted.
        pooledInstanceFloats = 0L;
    }

    private record PooledInstanceArray(float[] data, RenderResourceBudget.Lease budget) {
    }

    private static boolean admitCacheBuild(long packed, long gpu) {
        // A negative size, or a budget smaller than the size, is always rejected.
        if (packed < 0L || gpu < packed) {
            return false;
        }
        // For example, with gpu 1000 and packed 300, the build is admitted without eviction while
        // cached plus external bytes are at most 700.
        if (cachedBytes + externalMeshBytes <= gpu - packed) {
            return true;
        }
        return makeRoom(packed, gpu);
    }

    private static long buildScratchBytes(long packed) {
        // The scratch size is the packed size plus at least 256 more bytes. Packed 100 gives 356
        // and packed 1000 gives 2000. addExact throws on overflow instead of wrapping.
        return Math.addExact(packed, Math.max(256L, packed));
    }

    private static boolean makeRoom(long required, long gpu) {
        return makeRoom(required, gpu, frame);
    }

    private static boolean makeRoom(long required, long gpu, long requiredFrame) {
        // A request larger than the budget left after external meshes can never fit, so nothing is
        // evicted for it.
        if (required > 0L && required > gpu - externalMeshBytes) {
            return false;
        }
        long target = gpu - externalMeshBytes - required;
        if (cachedBytes <= target) {
            return true;
        }
        CacheKey oldestKey = null;
        CacheEntry oldestEntry = null;
        for (var candidate : CACHE.entrySet()) {
            CacheEntry entry = candidate.getValue();
            // Entries used at or after requiredFrame are never evicted, since draws queued this
            // frame may still reference them. The rest of the condition keeps the entry with the
            // smallest lastUsedFrame.
            if (entry.lastUsedFrame >= requiredFrame || oldestEntry != null
                    && entry.lastUsedFrame >= oldestEntry.lastUsedFrame) {
                continue;
            }
            oldestKey = candidate.getKey();
            oldestEntry = entry;
        }
        if (oldestEntry == null) {
            return false;
        }
        // If the oldest entry alone covers the shortfall, only that entry is evicted.
        if (oldestEntry.bytes >= cachedBytes - target) {
            evict(oldestKey, oldestEntry);
            return cachedBytes <= target;
        }
        // Otherwise the other evictable entries are collected, sorted oldest first, and evicted
        // after the oldest one until cachedBytes reaches target. The result can still be false if
        // entries from this frame hold the rest.
        var candidates = new ArrayList<Map.Entry<CacheKey, CacheEntry>>();
        for (var candidate : CACHE.entrySet()) {
            CacheEntry entry = candidate.getValue();
            if (entry != oldestEntry && entry.lastUsedFrame < requiredFrame) {
                candidates.add(candidate);
            }
        }
        candidates.sort(Comparator.comparingLong(candidate -> candidate.getValue().lastUsedFrame));
        evict(oldestKey, oldestEntry);
        for (var candidate : candidates) {
            if (cachedBytes <= target) {
                break;
            }
            evict(candidate.getKey(), candidate.getValue());
        }
        return cachedBytes <= target;
    }

    private static void evict(CacheKey key, CacheEntry entry) {
        // The two-argument remove only succeeds while the key still maps to this entry, so
        // evicting twice never subtracts the bytes twice.
        if (!CACHE.remove(key, entry)) {
            return;
        }
        cachedBytes -= entry.bytes;
        STATS.evictions++;
        close(entry);
    }

    private static void trimToBudget(long gpu) {
        // With nothing required, this only evicts entries older than the current frame until the
        // cache fits.
        makeRoom(0L, gpu);
    }

    private static void clearEntries() {
        for (CacheEntry entry : CACHE.values()) {
            close(entry);
        }
        CACHE.clear();
        spoutHandles = new MachineHandles(3);
        cachedBytes = 0L;
        releaseRetiredEntries();
    }

    /**
     * Entries are retired rather than closed, because queued or flushing draws may still use their
     * buffers. Only the entries that nothing references are closed here.
     */
    private static void retireEntriesUntilQueuedDrawsComplete() {
        for (CacheEntry entry : CACHE.values()) {
            RETIRED_ENTRIES.put(entry, Boolean.TRUE);
        }
        CACHE.clear();
        spoutHandles = new MachineHandles(3);
        cachedBytes = 0L;
        releaseRetiredEntries();
    }

    private static void releaseRetiredEntries() {
        var iterator = RETIRED_ENTRIES.keySet().iterator();
        while (iterator.hasNext()) {
            CacheEntry entry = iterator.next();
            if (isPending(entry)) {
                continue;
            }
            iterator.remove();
            close(entry);
        }
    }

    private static boolean isPending(CacheEntry entry) {
        for (LinkedHashMap<RenderType, DrawQueue> queues : QUEUED_DRAWS.values()) {
            for (DrawQueue queue : queues.values()) {
                if (queue.references(entry)) {
                    return true;
                }
            }
        }
        for (DrawQueue queue : FLUSHING_DRAWS.keySet()) {
            if (queue.references(entry)) {
                return true;
            }
        }
        return false;
    }

    private static void close(CacheEntry entry) {
        // The closed flag makes closing idempotent.
        if (entry.closed) {
            return;
        }
        entry.closed = true;
        RenderResourceBudget.Lease budget = entry.budget;
        // The lease is taken off the entry before closing, so no later path can close it a second
        // time.
        entry.budget = null;
        Runnable close = () -> {
            try {
                entry.vertexBuffer.close();
            } finally {
                if (budget != null) {
                    budget.close();
                }
            }
        };
        // Buffers are closed directly on the render thread. On any other thread the close is
        // deferred with recordRenderCall.
        if (RenderSystem.isOnRenderThread()) {
            close.run();
        } else {
            RenderSystem.recordRenderCall(close::run);
        }
    }

    private static void close(VertexBuffer vertexBuffer) {
        if (RenderSystem.isOnRenderThread()) {
            vertexBuffer.close();
        } else {
            RenderSystem.recordRenderCall(vertexBuffer::close);
        }
    }

    private static void clearShaftInstanceBuffer() {
        int id = shaftInstanceBufferId;
        RenderResourceBudget.Lease gpuBudget = shaftInstanceGpuBudget;
        // The fields are reset before the deletion runs or is queued, so a deferred delete cannot
        // be issued twice from this state.
        shaftInstanceBufferId = 0;
        shaftInstanceGpuBudget = null;
        shaftInstanceGpuBytes = 0L;
        if (id != 0) {
            Runnable close = () -> {
                try {
                    GlStateManager._glDeleteBuffers(id);
                } finally {
                    if (gpuBudget != null) {
                        gpuBudget.close();
                    }
                }
            };
            if (RenderSystem.isOnRenderThread()) {
                close.run();
            } else {
                RenderSystem.recordRenderCall(close::run);
            }
        } else if (gpuBudget != null) {
            gpuBudget.close();
        }
        if (shaftInstanceData != null) {
            MemoryUtil.memFree(shaftInstanceData);
            shaftInstanceData = null;
        }
        if (shaftInstanceCpuBudget != null) {
            shaftInstanceCpuBudget.close();
            shaftInstanceCpuBudget = null;
        }
    }

    private static void free(KineticIrisVboBuilder.PackedMesh packed) {
        // The packed mesh memory is freed through its raw address, so the mesh must not be used
        // afterwards.
        MemoryUtil.nmemFree(packed.address());
    }

    private static void disableUntilReload(String reason, Throwable throwable) {
        // The steps run in this order: the epoch advances, the cache is marked disabled, the
        // active build is dropped, pooled arrays are released, and entries are retired. The
        // warning is logged only for the first failure.
        advanceContextEpoch();
        disabledUntilReload = true;
        activeBuild = null;
        clearPackedInstanceArrayPool();
        retireEntriesUntilQueuedDrawsComplete();
        if (failureLogged) {
            return;
        }
        failureLogged = true;
        if (throwable == null) {
            StellarCreateOptimization.LOGGER.warn("Persistent kinetic vertex cache disabled until reload: {}", reason);
        } else {
            StellarCreateOptimization.LOGGER.warn("Persistent kinetic vertex cache disabled until reload: {}", reason,
                    throwable);
        }
    }

    private static boolean isIdentityTransform(Matrix4f pose, Matrix3f normal) {
        // Every pose and normal element must be within 0.0001 of the identity matrix.
        return near(pose.m00(), 1.0F) && near(pose.m11(), 1.0F) && near(pose.m22(), 1.0F) && near(pose.m33(), 1.0F)
                && near(pose.m01(), 0.0F) && near(pose.m02(), 0.0F) && near(pose.m03(), 0.0F) && near(pose.m10(), 0.0F)
                && near(pose.m12(), 0.0F) && near(pose.m13(), 0.0F) && near(pose.m20(), 0.0F) && near(pose.m21(), 0.0F)
                && near(pose.m23(), 0.0F) && near(pose.m30(), 0.0F) && near(pose.m31(), 0.0F) && near(pose.m32(), 0.0F)
                && near(normal.m00(), 1.0F) && near(normal.m11(), 1.0F) && near(normal.m22(), 1.0F)
                && near(normal.m01(), 0.0F) && near(normal.m02(), 0.0F) && near(normal.m10(), 0.0F)
                && near(normal.m12(), 0.0F) && near(normal.m20(), 0.0F) && near(normal.m21(), 0.0F);
    }

    private static boolean near(float value, float expected) {
        return Math.abs(value - expected) <= 0.0001F;
    }

}
