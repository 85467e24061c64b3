/*
 * Queues the four flaps of Create funnels as instanced GPU draws while a shader pack is active and
 * no Flywheel backend is on, then draws them, or replays what stayed undrawn, when their owner
 * flushes. Each frame beginFrame must run first. captureBufferContext then ties each vertex
 * consumer to a queue for one owner, render type and pass. render packs one group of four flap
 * transforms into a bucket for a cached template mesh, and drawQueued issues the draw and empties
 * the buckets. All state is static, and any failure sets a disabled flag that only clearWorld
 * clears.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.logistics.FlapStuffs;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.irisshaders.iris.vertices.IrisExtendedBufferBuilder;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

/**
 * Every member is static; the private constructor keeps the class from being instantiated.
 */
public final class FunnelFlapInstanceCache {
    /**
     * One instance is 20 floats, and one group holds the four flaps of a funnel, so a group is 4 ×
     * 20 = 80 floats.
     */
    private static final int INSTANCE_FLOATS = 20;
    private static final int GROUP_FLOATS = 80;
    private static final int MAX_INSTANCES = 262144;
    /**
     * The shared float budget for all buckets is 10,485,760 floats, which is twice MAX_INSTANCES ×
     * INSTANCE_FLOATS (262,144 × 20 = 5,242,880).
     */
    private static final int MAX_QUEUE_FLOATS = 10485760;
    private static final int MAX_MESHES = 256;
    /**
     * Resident template meshes are capped at 256 entries and 33,554,432 bytes in total; meshBytes
     * tracks the running sum.
     */
    private static final long MAX_MESH_BYTES = 33554432L;
    private static final Matrix4f IDENTITY = new Matrix4f();
    private static final Matrix3f IDENTITY_NORMAL = new Matrix3f();
    /**
     * TRANSFORMS, FLAP_TRANSFORMS and GROUP are scratch buffers reused by every render call, which
     * is why the busy flag blocks nested calls.
     */
    private static final PoseStack TRANSFORMS = new PoseStack();
    private static final PoseStack FLAP_TRANSFORMS = new PoseStack();
    private static final float[] GROUP = new float[GROUP_FLOATS];
    /**
     * MESHES is keyed by the source's mesh identity object; OWNERS maps owner → render type → main
     * and shadow queues; CONTEXTS holds this frame's consumer-to-queue bindings.
     */
    private static final Map<Object, FunnelFlapMesh> MESHES = new IdentityHashMap<>();
    private static final Map<Object, Map<RenderType, PassQueues>> OWNERS = new IdentityHashMap<>();
    private static final Map<VertexConsumer, Queue> CONTEXTS = new IdentityHashMap<>();
    /**
     * A pipeline identity that differs from FunnelFlapInstanceShader.currentPipeline() makes
     * beginFrame drop everything; render also refuses to queue under a stale pipeline.
     */
    private static Object pipeline;
    private static boolean ready;
    private static boolean disabled;
    private static boolean busy;
    /**
     * meshUnavailable is never reset, so a LinkageError during a mesh build stops instancing for
     * the rest of the session, even after clearWorld.
     */
    private static boolean meshUnavailable;
    private static long frame;
    private static long meshBytes;
    /**
     * pending counts instances queued but not yet drawn or replayed; queueFloats counts allocated
     * bucket capacity against MAX_QUEUE_FLOATS.
     */
    private static int pending;
    private static int queueFloats;
    private static int buildsThisFrame;
    /**
     * These counters only feed the 30-second log line and are zeroed after each report.
     */
    private static long queuedMain;
    private static long queuedShadow;
    private static long drawn;
    private static long replayed;
    private static long builds;
    private static long lastLog = System.nanoTime();

    private FunnelFlapInstanceCache() {
    }

    /**
     * Starts a frame: resets state on a pipeline change, checks that the last frame was fully
     * flushed, then opens queuing and prunes stale queues.
     */
    public static void beginFrame() {
        Object current = FunnelFlapInstanceShader.currentPipeline();
        if (current != pipeline) {
            clearWorld();
            pipeline = current;
        }
        // A nonzero pending here means some owner never called drawQueued; the queued data is
        // dropped and instancing is disabled.
        if (pending != 0) {
            disable("Unflushed funnel instances: " + pending + "; check the owner flush hook", null);
            OWNERS.clear();
            queueFloats = 0;
            pending = 0;
        }
        frame++;
        ready = true;
        // The mesh build budget of eight per frame restarts here, and the bindings from last frame
        // are dropped so each consumer must be captured again.
        buildsThisFrame = 0;
        CONTEXTS.clear();
        // Runs after the pending check, so every surviving bucket has count zero when pruned.
        pruneQueues();
        long now = System.nanoTime();
        if (now - lastLog >= 30_000_000_000L) {
            if (queuedMain + queuedShadow + replayed != 0) {
                StellarCreateOptimization.LOGGER.info(
                    "Funnel instances/30s: main={}, shadow={}, drawn={}, replay={}, builds={}, instanceBytes={}, residentBytes={}",
                    queuedMain,
                    queuedShadow,
                    drawn,
                    replayed,
                    builds,
                    (queuedMain + queuedShadow) * INSTANCE_FLOATS * 4L,
                    meshBytes
                );
            }
            // Clears the counters whether or not the line was logged, so each report covers only
            // the last 30 seconds.
            builds = queuedMain = queuedShadow = drawn = replayed = 0;
            lastLog = now;
        }
    }

    /**
     * Binds a consumer to the queue for owner, type and the current pass, so that later render
     * calls on that consumer know where to enqueue.
     */
    public static void captureBufferContext(Object owner, RenderType type, VertexConsumer consumer) {
        // Removing the binding here makes render return false for this consumer instead of queuing
        // into an old queue.
        if (!ready || disabled || owner == null || type == null) {
            CONTEXTS.remove(consumer);
            return;
        }
        boolean shadow = BeltGeometryRenderBatch.isShadowPass();
        Queue previous = CONTEXTS.get(consumer);
        // Fast path for repeat captures. Because CONTEXTS is emptied each frame, the first capture
        // in a frame always falls through and refreshes lastFrame.
        if (previous != null && previous.owner == owner && previous.type == type && previous.shadow == shadow) {
            return;
        }
        CONTEXTS.remove(consumer);
        // Iris wrappers are peeled off only for the solid check; the queue is still keyed by the
        // wrapped type that was passed in.
        RenderType base = type;
        while (base instanceof OuterWrappedRenderType wrapped) {
            base = wrapped.unwrap();
        }
        if (base != RenderType.solid()) {
            return;
        }
        Map<RenderType, PassQueues> types = OWNERS.get(owner);
        if (types == null) {
            // Owners and render types per owner are each capped at 64. Past the cap the consumer
            // simply stays unbound.
            if (OWNERS.size() >= 64) {
                return;
            }
            types = new HashMap<>();
            OWNERS.put(owner, types);
        }
        PassQueues passes = types.get(type);
        if (passes == null) {
            if (types.size() >= 64) {
                return;
            }
            passes = new PassQueues();
            types.put(type, passes);
        }
        Queue queue = shadow ? passes.shadow : passes.main;
        if (queue == null) {
            queue = new Queue(owner, type, shadow);
            if (shadow) {
                passes.shadow = queue;
            } else {
                passes.main = queue;
            }
        }
        // Stamps the queue as used this frame so that pruneQueues keeps it.
        queue.lastFrame = frame;
        CONTEXTS.put(consumer, queue);
    }

    /**
     * Returns true only when the flap group was queued and the SuperByteBuffer was reset. On
     * false, nothing was queued and the buffer is left untouched.
     */
    public static boolean render(
        PoseStack input,
        VertexConsumer consumer,
        SuperByteBuffer buffer,
        Vec3 pivot,
        Direction facing,
        float flapness,
        float zOffset,
        int light
    ) {
        // Each condition is a fallback case. It needs room for four more instances below
        // MAX_INSTANCES, a matching pipeline, a source with no per-vertex overrides, finite
        // inputs, and a horizontal facing. The light mask rejects a set top bit in either 16-bit
        // half.
        if (!ready || disabled || busy || meshUnavailable || !FunnelGeometryRenderContext.isFunnelCallActive()
            || pending > MAX_INSTANCES - 4 || !ShadersModHelper.isShaderPackInUse()
            || BackendManager.isBackendOn()
            || pipeline != FunnelFlapInstanceShader.currentPipeline()
            || !(buffer instanceof BeltBodyVboSource source)
            || !supportsSource(buffer, source)
            || !BeltBulkVertexWriter.supportsTarget(consumer)
            || !Float.isFinite(flapness) || !Float.isFinite(zOffset) || (light & 0x80008000) != 0
            || facing == null || facing.getAxis().isVertical() || pivot == null
            || !Double.isFinite(pivot.x) || !Double.isFinite(pivot.y) || !Double.isFinite(pivot.z)) {
            return false;
        }
        Queue queue = CONTEXTS.get(consumer);
        // The binding must belong to the pass now rendering, so that shadow geometry never lands
        // in a main queue or the reverse.
        if (queue == null || queue.shadow != BeltGeometryRenderBatch.isShadowPass()) {
            return false;
        }
        // Local positions are later stored as floats in the instance data; only values in the
        // signed 16-bit range are accepted.
        IrisExtendedBufferBuilder metadata = (IrisExtendedBufferBuilder) consumer;
        if (!smallLocal(metadata.iris$currentLocalPosX())
            || !smallLocal(metadata.iris$currentLocalPosY())
            || !smallLocal(metadata.iris$currentLocalPosZ())) {
            return false;
        }
        // busy stays set through staging and mesh building, so any nested render call returns
        // false.
        busy = true;
        try {
            if (!stageGroup(input, pivot, facing, flapness, zOffset, light, metadata)) {
                return false;
            }
            ShaderInstance shader = FunnelFlapInstanceShader.prepare(queue.shadow);
            if (shader == null) {
                return false;
            }
            FunnelFlapMesh mesh = mesh(source);
            // Guards against a cached mesh whose vertex count no longer matches the source that
            // shares its identity.
            if (mesh == null || mesh.vertices != source.stellar$beltVertexCount()) {
                return false;
            }

            // A new bucket is stored only after reserveGroup succeeds, so a failed allocation
            // leaves no entry behind.
            Bucket bucket = queue.buckets.get(mesh);
            boolean newBucket = bucket == null;
            if (newBucket) {
                bucket = new Bucket(mesh);
            }
            if (!bucket.reserveGroup()) {
                return false;
            }
            if (newBucket) {
                queue.buckets.put(mesh, bucket);
            }
            // Appends the 80 staged floats after the bucket's existing instances; with count 8,
            // they go to offsets 160–239.
            System.arraycopy(GROUP, 0, bucket.data, bucket.count * INSTANCE_FLOATS, GROUP_FLOATS);
            bucket.count += 4;
            pending += 4;
            // Records the shader for drawQueued; a null shader there means nothing has been queued
            // since the last flush.
            queue.shader = shader;
            if (queue.shadow) {
                queuedShadow += 4;
            } else {
                queuedMain += 4;
            }
            // Clears the buffer only on success, because the false paths need its state intact.
            buffer.reset();
            return true;
        } finally {
            busy = false;
        }
    }

    /**
     * Accepts only plain template meshes. The colour key must be Integer.MIN_VALUE or -1, light
     * and overlay keys must be unset, UV offsets and scroll must be zero, and both poses must
     * exactly equal identity (tolerance 0).
     */
    private static boolean supportsSource(SuperByteBuffer buffer, BeltBodyVboSource source) {
        return source.stellar$beltMeshIdentity() instanceof TemplateMesh
            && BeltBulkVertexWriter.supportsSource(source)
            && (source.stellar$beltColorKey() == Integer.MIN_VALUE || source.stellar$beltColorKey() == -1)
            && source.stellar$beltLightKey() == Integer.MIN_VALUE && source.stellar$beltOverlayKey() == Integer.MIN_VALUE
            && source.stellar$beltBaseUOffset() == 0 && source.stellar$beltBaseVOffset() == 0
            && source.stellar$beltScrollU() == 0 && source.stellar$beltScrollV() == 0
            && source.stellar$beltLocalPose().equals(IDENTITY, 0)
            && buffer.getTransforms().last().normal().equals(IDENTITY_NORMAL, 0);
    }

    /**
     * True when the value fits a Java short, from -32,768 to 32,767.
     */
    private static boolean smallLocal(int value) {
        return value >= Short.MIN_VALUE && value <= Short.MAX_VALUE;
    }

    /**
     * Fills GROUP with four instances. Any rejected pose returns false and leaves GROUP partly
     * overwritten, but nothing is copied from it in that case.
     */
    private static boolean stageGroup(
        PoseStack input,
        Vec3 pivot,
        Direction facing,
        float flapness,
        float zOffset,
        int light,
        IrisExtendedBufferBuilder metadata
    ) {
        // Copies only the top entry of the input stack into the scratch stack, so its depth never
        // grows.
        TRANSFORMS.last().pose().set(input.last().pose());
        TRANSFORMS.last().normal().set(input.last().normal());
        PoseTransformStack transforms = TransformStack.of(TRANSFORMS);
        transforms.center()
            .rotateYDegrees(AngleHelper.horizontalAngle(facing.getOpposite()))
            .uncenter();
        // Flap 0 sits at x = 0.0046875 in the rotated frame. Each pass shifts by −0.190625, so the
        // flaps land at −0.1859375, −0.3765625 and −0.5671875.
        TRANSFORMS.translate(0.0046875F, 0.0F, zOffset);
        PoseTransformStack flapTransforms = TransformStack.of(FLAP_TRANSFORMS);
        // Each flap starts again from the shared base transform, then rotates around the pivot by
        // its own angle, so the rotations do not build on each other.
        for (int flap = 0; flap < 4; flap++) {
            FLAP_TRANSFORMS.last().pose().set(TRANSFORMS.last().pose());
            FLAP_TRANSFORMS.last().normal().set(TRANSFORMS.last().normal());
            flapTransforms
                .translate(pivot)
                .rotateXDegrees(FlapStuffs.flapAngle(flapness, flap))
                .translateBack(pivot);

            Matrix4f pose = FLAP_TRANSFORMS.last().pose();
            // Reject mirrored or non-uniform poses, translations beyond 1e6, and scale above 1024
            // (squared length of the x axis 1,048,576).
            if (!BeltBulkVertexWriter.isPositiveUniformAffine(pose)
                || Math.abs(pose.m30()) > 1_000_000.0F
                || Math.abs(pose.m31()) > 1_000_000.0F
                || Math.abs(pose.m32()) > 1_000_000.0F
                || pose.m00() * pose.m00() + pose.m01() * pose.m01() + pose.m02() * pose.m02() > 1_048_576.0F) {
                return false;
            }
            // Per instance: three pose columns with a translation component each, packed light, Iris block/render type, local position
            int offset = flap * INSTANCE_FLOATS;
            for (int column = 0; column < 3; column++) {
                for (int row = 0; row < 3; row++) {
                    GROUP[offset + column * 4 + row] = pose.get(column, row);
                }
                // pose.get(3, column) is the translation component for that axis, so each 4-float
                // column carries one basis vector and one offset.
                GROUP[offset + column * 4 + 3] = pose.get(3, column);
            }
            // Splits the packed light into its low and high 16-bit halves; the mask in render
            // already made sure neither top bit is set.
            GROUP[offset + 12] = light & 0xFFFF;
            GROUP[offset + 13] = light >>> 16;
            GROUP[offset + 14] = metadata.iris$currentBlock();
            GROUP[offset + 15] = metadata.iris$currentRenderType();
            GROUP[offset + 16] = metadata.iris$currentLocalPosX();
            GROUP[offset + 17] = metadata.iris$currentLocalPosY();
            GROUP[offset + 18] = metadata.iris$currentLocalPosZ();
            GROUP[offset + 19] = 0.0F;
            // Moves the base frame to the next flap's position before the loop copies it again.
            TRANSFORMS.translate(-0.190625F, 0.0F, 0.0F);
        }
        return true;
    }

    /**
     * Returns the cached mesh for the source's identity or builds one within the budgets; null
     * means the source is not instanced this time.
     */
    private static FunnelFlapMesh mesh(BeltBodyVboSource source) {
        Object identity = source.stellar$beltMeshIdentity();
        FunnelFlapMesh cached = MESHES.get(identity);
        if (cached != null) {
            return cached;
        }
        // The byte estimate of 134 per vertex is used only for the pre-checks; the mesh's own
        // reported bytes are what get added to meshBytes.
        long bytes = source.stellar$beltVertexCount() * 134L;
        // A zero vertex count makes the estimate 0, so it is rejected. The eight-per-frame limit
        // spreads uploads over several frames.
        if (buildsThisFrame >= 8 || bytes <= 0 || bytes > MAX_MESH_BYTES || MESHES.size() >= MAX_MESHES
            || meshBytes + bytes > MAX_MESH_BYTES) {
            return null;
        }
        try {
            FunnelFlapMesh built = FunnelFlapMesh.build(source);
            if (built != null) {
                MESHES.put(identity, built);
                meshBytes += built.bytes;
                buildsThisFrame++;
                builds++;
            }
            return built;
        } catch (RuntimeException exception) {
            disable("Funnel template upload failed; retaining bulk writer", exception);
            return null;
        } catch (LinkageError failure) {
            meshUnavailable = true;
            disable("Funnel template upload failed; retaining bulk writer", failure);
            return null;
        }
    }

    /**
     * Reports whether either pass queue for this owner and type still holds an instance.
     */
    public static boolean hasQueued(Object owner, RenderType type) {
        Map<RenderType, PassQueues> types = OWNERS.get(owner);
        PassQueues passes = types == null ? null : types.get(type);
        if (passes == null) {
            return false;
        }
        return hasActive(passes.main) || hasActive(passes.shadow);
    }

    private static boolean hasActive(Queue queue) {
        if (queue == null) {
            return false;
        }
        for (Bucket bucket : queue.buckets.values()) {
            if (bucket.count != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flushes the current pass's queue. If the instanced draw fails or the bound shader is not the
     * expected one, the cache disables itself, and any bucket still holding instances is then
     * replayed.
     */
    public static void drawQueued(Object owner, RenderType type) {
        Map<RenderType, PassQueues> types = OWNERS.get(owner);
        PassQueues passes = types == null ? null : types.get(type);
        if (passes == null) {
            return;
        }
        boolean shadow = BeltGeometryRenderBatch.isShadowPass();
        Queue queue = shadow ? passes.shadow : passes.main;
        // A null shader means nothing has been queued since the last flush.
        if (queue == null || queue.shader == null) {
            return;
        }
        // The shader bound at flush time must still be the instancing shader for this pass;
        // otherwise the draw is skipped and the geometry falls to replay.
        if (!disabled && FunnelFlapInstanceShader.matches(RenderSystem.getShader(), shadow)) {
            try {
                PersistentKineticVboCache.drawRigidInstanceBatches(queue.shader, queue.buckets.values(), 5);
            } catch (Throwable throwable) {
                disable("Funnel instance draw failed; replaying undrawn geometry", throwable);
            }
        } else if (!disabled) {
            disable("Funnel shader changed after submission; retaining bulk writer", null);
        }
        // Buckets that were drawn already had their count zeroed by markDrawn, so only undrawn
        // instances are replayed, and pending returns to zero either way.
        for (Bucket bucket : queue.buckets.values()) {
            if (bucket.count == 0) {
                continue;
            }
            bucket.mesh.replay(bucket.data, bucket.count);
            replayed += bucket.count;
            pending -= bucket.count;
            bucket.count = 0;
        }
        queue.shader = null;
    }

    /**
     * Logs only the first reason; the flag then stays set until clearWorld.
     */
    private static void disable(String reason, Throwable throwable) {
        if (!disabled) {
            StellarCreateOptimization.LOGGER.warn(reason, throwable);
        }
        disabled = true;
    }

    /**
     * Drops queues not captured in this or the previous frame. At frame 10, a queue last used in
     * frame 9 survives and one last used in frame 8 is released.
     */
    private static void pruneQueues() {
        Iterator<Map<RenderType, PassQueues>> owners = OWNERS.values().iterator();
        while (owners.hasNext()) {
            Map<RenderType, PassQueues> types = owners.next();
            Iterator<PassQueues> iterator = types.values().iterator();
            while (iterator.hasNext()) {
                PassQueues passes = iterator.next();
                if (passes.main != null && passes.main.lastFrame < frame - 1) {
                    release(passes.main);
                    passes.main = null;
                }
                if (passes.shadow != null && passes.shadow.lastFrame < frame - 1) {
                    release(passes.shadow);
                    passes.shadow = null;
                }
                if (passes.main == null && passes.shadow == null) {
                    iterator.remove();
                }
            }
            if (types.isEmpty()) {
                owners.remove();
            }
        }
    }

    /**
     * Returns the bucket arrays' capacity to the shared queueFloats budget; pending is untouched
     * because pruned buckets are already empty.
     */
    private static void release(Queue queue) {
        for (Bucket bucket : queue.buckets.values()) {
            queueFloats -= bucket.data.length;
        }
    }

    /**
     * Resets all queues, closes every cached mesh and clears the disabled flag. ready stays false
     * until the next beginFrame.
     */
    public static void clearWorld() {
        // Called off the render thread, the reset is recorded to run later on the render thread,
        // so meshes are closed only there.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(FunnelFlapInstanceCache::clearWorld);
            return;
        }
        CONTEXTS.clear();
        OWNERS.clear();
        for (FunnelFlapMesh mesh : MESHES.values()) {
            mesh.close();
        }
        MESHES.clear();
        meshBytes = 0;
        buildsThisFrame = 0;
        queueFloats = 0;
        pending = 0;
        pipeline = null;
        busy = false;
        disabled = false;
        ready = false;
        FunnelFlapInstanceShader.reset();
    }

    public static void onResourceReload() {
        clearWorld();
    }

    /**
     * Holds the main and shadow queues for one owner and render type; pruning removes the holder
     * once both are null.
     */
    private static final class PassQueues {
        private Queue main;
        private Queue shadow;
    }

    /**
     * Holds per-mesh buckets for one owner, render type and pass, plus the shader and the frame
     * stamp used by drawQueued and pruning.
     */
    private static final class Queue {
        private final Object owner;
        private final RenderType type;
        private final boolean shadow;
        private final Map<FunnelFlapMesh, Bucket> buckets = new IdentityHashMap<>();
        private ShaderInstance shader;
        private long lastFrame;

        private Queue(Object owner, RenderType type, boolean shadow) {
            this.owner = owner;
            this.type = type;
            this.shadow = shadow;
        }
    }

    /**
     * A growable float array of packed instances for one mesh; count is always a multiple of four,
     * since groups are added whole.
     */
    private static final class Bucket implements PersistentKineticVboCache.RigidInstanceBatch {
        private final FunnelFlapMesh mesh;
        private float[] data = new float[0];
        private int count;

        private Bucket(FunnelFlapMesh mesh) {
            this.mesh = mesh;
        }

        /**
         * Makes sure one more group of 80 floats fits and returns false when the bucket cap or the
         * shared budget would be exceeded.
         */
        private boolean reserveGroup() {
            int needed = count * INSTANCE_FLOATS + GROUP_FLOATS;
            if (needed <= data.length) {
                return true;
            }
            // The first growth gives 1,280 floats (64 instances); after that the array doubles
            // (2,560, then 5,120…), capped at 5,242,880 floats.
            int capacity = Math.min(MAX_INSTANCES * INSTANCE_FLOATS, Math.max(GROUP_FLOATS * 16, data.length * 2));
            // The shared-budget check counts only the extra capacity, because the old array's size
            // is already in queueFloats.
            if (capacity < needed || queueFloats + capacity - data.length > MAX_QUEUE_FLOATS) {
                return false;
            }
            float[] replacement = Arrays.copyOf(data, capacity);
            queueFloats += capacity - data.length;
            data = replacement;
            return true;
        }

        @Override
        public VertexBuffer mesh() {
            return mesh.buffer;
        }

        @Override
        public int instanceCount() {
            return count;
        }

        @Override
        public void copyInstancesTo(FloatBuffer target) {
            target.put(data, 0, count * INSTANCE_FLOATS);
        }

        /**
         * Zeroing count here is what makes drawQueued skip the bucket during replay.
         */
        @Override
        public void markDrawn() {
            drawn += count;
            pending -= count;
            count = 0;
        }
    }
}
