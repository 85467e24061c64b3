/*
 * Intercepts rendering of Copycats cogwheels and shafts and of several addon block entities. When
 * every check in render passes, it records each instance's pose into queues keyed by owner and
 * render type instead of letting the caller emit vertices; any failed check returns false so the
 * caller draws normally. Each distinct template, light and render type becomes a Candidate, and a
 * static VertexBuffer mesh is built only for one seen at least twice in the previous frame, within
 * a shared external mesh budget. drawQueued must then run for each owner and render type: it
 * issues instanced draws, replays leftover instances through the original shader, and unpins
 * meshes. beginFrame runs once per frame to release queues, enforce budgets, prune idle candidates
 * and log statistics; all state is static and clearWorld resets it.
 */
package org.quatelor.stellarcreateoptimization.client.copycat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.content.kinetics.KineticDebugger;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.backend.BackendManager;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

import net.createmod.catnip.render.ShadeSeparatingSuperByteBuffer;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.irisshaders.iris.vertices.ImmediateState;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticMachineVboSource;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticVboPolicy;
import org.quatelor.stellarcreateoptimization.client.waterwheel.KineticVboRenderStatePolicy;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticBufferContextAccess;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.BufferBuilderFormatAccessor;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.IrisBufferBuilderMetadataAccessor;

/**
 * Batches Copycats and addon template meshes into instanced VBO draws. Every unsupported state is
 * rejected so the original Create renderer handles it instead.
 */
public final class CopycatKineticVboCache {
    /**
     * Copycats classes are matched by fully qualified name, without referring to those classes;
     * the ClassValue caches below make each match a single lookup per class.
     */
    private static final String COG_ENTITY =
        "com.copycatsplus.copycats.content.copycat.cogwheel.CopycatCogWheelBlockEntity";

    private static final String COG_BLOCK =
        "com.copycatsplus.copycats.content.copycat.cogwheel.CopycatCogWheelBlock";

    private static final String SHAFT_ENTITY =
        "com.copycatsplus.copycats.content.copycat.shaft.CopycatShaftBlockEntity";

    private static final String SHAFT_BLOCK =
        "com.copycatsplus.copycats.content.copycat.shaft.CopycatShaftBlock";

    /**
     * Besides ShadeSeparatingSuperByteBuffer, only a buffer of exactly this class name passes the
     * buffer-type check in render.
     */
    private static final String CREATE_BETTER_FPS_BUFFER =
        "com.moepus.createbetterfps.renderer.SodiumByteBuffer";

    /**
     * Upper bound on entries in CANDIDATES; once it is reached, makeCandidateRoom has to evict one
     * before a new key is admitted.
     */
    private static final int MAX_CANDIDATES = 1024;

    /**
     * Upper bound on queues across all owners and render types; queueFor returns null beyond it
     * and the instance falls back with BUDGET.
     */
    private static final int MAX_QUEUES = 128;

    /**
     * One limit serves several purposes: queued instances per frame (pending), template vertex
     * count, the per-frame count in Candidate.observe, and vertices per replay batch.
     */
    private static final int MAX_INSTANCES = 65_536;

    /**
     * Floats per instance in a Bucket: 12 for the pose, arranged as three groups of four, followed
     * by 9 for the normal matrix.
     */
    private static final int INSTANCE_FLOATS = 21;

    /**
     * Cap on floats held by live bucket arrays plus pooled arrays, 2,097,152 floats or 8 MiB.
     */
    private static final int MAX_ARRAY_FLOATS = 2_097_152;

    /**
     * Largest estimated mesh size, 8 MiB, that build will accept for a single template.
     */
    private static final long MAX_MESH_BYTES = 8L * 1024L * 1024L;

    /**
     * Five seconds in nanoseconds between statistics logs in beginFrame.
     */
    private static final long STATS_INTERVAL = 5_000_000_000L;

    /**
     * Statistics windows logged after startup or clearWorld even when the diagnostics setting is
     * off; a window is used up only when it saw candidates.
     */
    private static final int STARTUP_DIAGNOSTIC_WINDOWS = 6;

    /**
     * Each ClassValue computes its answer once per Class, so the string comparison is not repeated
     * on every render call.
     */
    private static final ClassValue<Boolean> COG_ENTITIES = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return type.getName().equals(COG_ENTITY);
        }
    };

    private static final ClassValue<Boolean> COG_BLOCKS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return type.getName().equals(COG_BLOCK);
        }
    };

    private static final ClassValue<Boolean> SHAFT_ENTITIES = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return type.getName().equals(SHAFT_ENTITY);
        }
    };

    private static final ClassValue<Boolean> SHAFT_BLOCKS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return type.getName().equals(SHAFT_BLOCK);
        }
    };

    /**
     * Maps addon block entity classes to GIRDER or AERONAUTICS; any other class maps to
     * UNSUPPORTED and renderAeronauticsPart returns false.
     */
    private static final ClassValue<Part> ADDON_ENTITIES = new ClassValue<>() {
        @Override
        protected Part computeValue(Class<?> type) {
            return switch (type.getName()) {
                case "com.kipti.bnb.content.girder_strut.GirderStrutBlockEntity" -> Part.GIRDER;
                case
                    "dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity",
                    "dev.simulated_team.simulated.content.blocks.steering_wheel.SteeringWheelBlockEntity",
                    "com.mred231.aeroworks.content.gyroscope.GyroscopeBlockEntity",
                    "com.verr1.synaxis.content.blocks.jet.JetRudderBlockEntity" ->
                    Part.AERONAUTICS;
                default -> Part.UNSUPPORTED;
            };
        }
    };

    /**
     * Access-ordered, so iteration starts at the least recently looked-up key; makeCandidateRoom
     * and trimMeshes depend on this to evict in least-recently-used order.
     */
    private static final LinkedHashMap<ModelKey, Candidate>
        CANDIDATES = new LinkedHashMap<>(64, 0.75F, true);

    /**
     * Keyed by identity of the persistent buffer owner, then by render type; rebuilt every frame
     * and emptied by releaseQueues.
     */
    private static final IdentityHashMap<Object, LinkedHashMap<RenderType, Queue>>
        OWNERS = new IdentityHashMap<>();

    /**
     * Pooled bucket arrays (at most 16); their floats stay counted in arrayFloats while they sit
     * in the pool.
     */
    private static final ArrayDeque<float[]> ARRAY_POOL = new ArrayDeque<>();

    /**
     * Scratch matrices overwritten by each render call; Bucket.add copies their values, so nothing
     * holds on to them.
     */
    private static final Matrix4f POSE = new Matrix4f();

    private static final Matrix3f NORMAL = new Matrix3f();

    /**
     * Rejection counts indexed by Reason ordinal for the current window.
     */
    private static final long[] REJECTIONS = new long[Reason.values().length];

    /**
     * Per Part row: slot 0 counts candidates, slot 1 counts queued instances, and slot 2 plus a
     * Reason ordinal counts that rejection.
     */
    private static final long[][] PART_STATS =
        new long[Part.values().length][2 + Reason.values().length];

    private static final boolean[] PART_TYPE_LOGGED = new boolean[Part.values().length];

    private static final boolean[] PART_SOURCE_LOGGED = new boolean[Part.values().length];

    /**
     * Pipeline object seen at the last beginFrame; a different one clears all world state, and
     * render rejects while it differs from the current pipeline.
     */
    private static Object pipeline;

    private static long frame;

    /**
     * Sum of the estimated bytes of all built meshes; build adds to it and close subtracts.
     */
    private static long residentBytes;

    private static long lastLog = System.nanoTime();

    /**
     * Instances queued but not yet drawn or replayed; a nonzero value at beginFrame means a queue
     * was never flushed.
     */
    private static int pending;

    private static int queueCount;

    /**
     * Floats in live bucket arrays plus pooled arrays, kept within MAX_ARRAY_FLOATS by acquire.
     */
    private static int arrayFloats;

    private static int diagnosticWindowsRemaining = STARTUP_DIAGNOSTIC_WINDOWS;

    /**
     * Once set by disable, every later render call rejects with DISABLED; only clearWorld clears
     * it.
     */
    private static boolean disabled;

    private static boolean failureLogged;

    private static boolean consumerLogged;

    /**
     * Starts true so the first frames are counted before beginFrame reads the configuration.
     */
    private static boolean diagnostics = true;

    /**
     * Enabled state from the previous frame, used to spot the moment both settings are switched
     * off.
     */
    private static boolean wasEnabled = true;

    /**
     * The counters from here on advance only while diagnostics is true, and resetStats zeroes them
     * at the end of each window.
     */
    private static long candidates;

    private static long eligible;

    private static long hits;

    private static long built;

    private static long queued;

    private static long drawn;

    private static long draws;

    private static long replayed;

    private static long staticBytes;

    private static long instanceBytes;

    private static long solid;

    private static long cutout;

    private static long cutoutMipped;

    private static long drawFailures;

    private static long shaderMismatches;

    private static long disabledFlushes;

    private static long undrawnBatches;

    private static long unflushedFrames;

    private CopycatKineticVboCache() {}

    /**
     * Must run once per frame before any render call, so queues from the previous frame are
     * released and Candidate.observe sees a new frame number.
     */
    public static void beginFrame() {
        Object current = CopycatKineticShader.currentPipeline();
        // A shader pipeline change invalidates built meshes and queues, so everything is cleared
        // and the new pipeline is remembered.
        if (pipeline != current) {
            clearWorld();
            pipeline = current;
        }

        // Queue arrays can only be recycled once every instance was drawn or replayed; otherwise
        // the queues are kept and the whole cache is disabled.
        if (pending == 0) {
            releaseQueues();
        } else {
            if (diagnostics) {
                ++unflushedFrames;
            }

            disable("Unflushed Copycats instances: " + pending, null);
        }

        ++frame;
        boolean enabled = StellarClientConfig.copycatKineticVbo().enabled()
            || StellarClientConfig.aeronautics().rigidPartVbo();
        // On the frame both settings turn off, all meshes and candidates are dropped, but only if
        // nothing is still pinned by a pending instance.
        if (!enabled && wasEnabled && pending == 0) {
            clearCandidates();
        }
        wasEnabled = enabled;
        // Closes unpinned meshes in LRU order until resident bytes fit the external budget; warm
        // meshes may also go here because preserveWarm is false.
        trimMeshes(0L, PersistentKineticVboCache.externalMeshBudget(), false);
        diagnostics = StellarClientConfig.copycatKineticVbo().diagnostics()
            || diagnosticWindowsRemaining > 0;
        // Every 64 frames (frame 64, 128, ...) candidates idle for over 120 frames are removed.
        if (pending == 0 && (frame & 63L) == 0L) {
            pruneColdCandidates();
        }

        long now = System.nanoTime();
        // Windows with no candidates are not logged, yet their counters are still reset below.
        if (now - lastLog >= STATS_INTERVAL) {
            if (diagnostics && candidates != 0L) {
                StringBuilder fallbacks = new StringBuilder();
                for (Reason reason : Reason.values()) {
                    if (!fallbacks.isEmpty()) {
                        fallbacks.append(',');
                    }

                    fallbacks.append(reason).append('=').append(REJECTIONS[reason.ordinal()]);
                }

                StellarCreateOptimization.LOGGER.info(
                    "Copycats VBO/5s: candidates={}, eligible={}, hits={}, builds={}, queued={}, drawn={}, draws={}, builtMeshBytes={}, drawnInstanceBytes={}, replay={}, templates={}, residentBytes={}, pending={}, materials[solid={},cutout={},cutoutMipped={}], fallbacks[{}], flush[drawFailures={},shaderMismatches={},disabled={},undrawnBatches={},unflushedFrames={}]",
                    candidates,
                    eligible,
                    hits,
                    built,
                    queued,
                    drawn,
                    draws,
                    staticBytes,
                    instanceBytes,
                    replayed,
                    CANDIDATES.size(),
                    residentBytes,
                    pending,
                    solid,
                    cutout,
                    cutoutMipped,
                    fallbacks,
                    drawFailures,
                    shaderMismatches,
                    disabledFlushes,
                    undrawnBatches,
                    unflushedFrames
                );
                // Parts with no candidates in the window are skipped; for the rest, only nonzero
                // reasons are listed.
                for (Part part : Part.values()) {
                    long[] counts = PART_STATS[part.ordinal()];
                    if (counts[0] == 0L) {
                        continue;
                    }

                    StringBuilder reasons = new StringBuilder();
                    for (Reason reason : Reason.values()) {
                        long count = counts[2 + reason.ordinal()];
                        if (count != 0L) {
                            if (!reasons.isEmpty()) {
                                reasons.append(',');
                            }

                            reasons.append(reason).append('=').append(count);
                        }
                    }

                    StellarCreateOptimization.LOGGER.info(
                        "Copycats VBO part/5s: part={}, candidates={}, queued={}, fallbacks[{}]",
                        part,
                        counts[0],
                        counts[1],
                        reasons
                    );
                }
                // Only windows that actually logged use up a startup diagnostic window.
                if (diagnosticWindowsRemaining > 0) {
                    --diagnosticWindowsRemaining;
                }
            }

            // The diagnostics flag is re-read after the window count may have dropped to zero, so
            // counting stops in the next window.
            resetStats();
            lastLog = now;
            diagnostics = StellarClientConfig.copycatKineticVbo().diagnostics()
                || diagnosticWindowsRemaining > 0;
        }
    }

    /**
     * Shafts are checked first and tagged SHAFT; otherwise only Copycats cogwheels pass and are
     * tagged ROTATING.
     */
    public static boolean render(
        KineticBlockEntity entity,
        SuperByteBuffer buffer,
        PoseStack input,
        VertexConsumer consumer
    ) {
        if (isCopycatShaft(entity)) {
            return render(entity, buffer, input, consumer, Part.SHAFT);
        }

        if (!isCopycatCogwheel(entity)) {
            return false;
        }

        return render(entity, buffer, input, consumer, Part.ROTATING);
    }

    /**
     * Used for the shaft geometry of a cogwheel, so it accepts only Copycats cogwheels and tags
     * them LARGE_COG_SHAFT.
     */
    public static boolean renderLargeCogShaft(
        KineticBlockEntity entity,
        SuperByteBuffer buffer,
        PoseStack input,
        VertexConsumer consumer
    ) {
        if (!isCopycatCogwheel(entity)) {
            return false;
        }

        return render(entity, buffer, input, consumer, Part.LARGE_COG_SHAFT);
    }

    /**
     * Accepts any entity typed as Object; anything other than a SmartBlockEntity listed in
     * ADDON_ENTITIES returns false.
     */
    public static boolean renderAeronauticsPart(
        Object entity,
        SuperByteBuffer buffer,
        PoseStack input,
        VertexConsumer consumer
    ) {
        if (!(entity instanceof SmartBlockEntity smart)) {
            return false;
        }

        Part part = ADDON_ENTITIES.get(entity.getClass());
        return part != Part.UNSUPPORTED && render(smart, buffer, input, consumer, part);
    }

    /**
     * Runs the checks in a fixed order and counts the first failing reason; every rejection
     * returns false before any queue state changes, except the budget checks after the candidate
     * was observed.
     */
    private static boolean render(
        SmartBlockEntity entity,
        SuperByteBuffer buffer,
        PoseStack input,
        VertexConsumer consumer,
        Part part
    ) {
        if (diagnostics) {
            ++candidates;
            ++PART_STATS[part.ordinal()][0];
        }

        // Addon parts follow the rigid-part setting, static overlay attributes and effective
        // light; Copycats parts follow the Copycats setting, cacheable attributes and packed
        // light.
        boolean addon = part == Part.GIRDER || part == Part.AERONAUTICS;
        if (!(addon
            ? StellarClientConfig.aeronautics().rigidPartVbo()
            : StellarClientConfig.copycatKineticVbo().enabled()
        ) || disabled) {
            return reject(part, Reason.DISABLED);
        }

        // Only level rendering with an active shader pack outside the shadow pass is batched.
        if (
            !ShadersModHelper.isShaderPackInUse()
                || BeltGeometryRenderBatch.isShadowPass()
                || !ImmediateState.isRenderingLevel
        ) {
            return reject(part, Reason.PASS);
        }

        if (BackendManager.isBackendOn() || KineticDebugger.isActive()) {
            return reject(part, Reason.BACKEND);
        }

        if (!KineticVboRenderStatePolicy.isRenderable(entity)) {
            return reject(part, Reason.ENTITY);
        }

        // The source log fires once per part until clearWorld resets PART_SOURCE_LOGGED.
        Class<?> bufferClass = buffer.getClass();
        if (diagnostics && !PART_SOURCE_LOGGED[part.ordinal()]) {
            PART_SOURCE_LOGGED[part.ordinal()] = true;
            Block block = entity.getBlockState().getBlock();
            StellarCreateOptimization.LOGGER.info(
                "Copycats VBO source: part={}, bufferClass={}, sourceAccessor={}, entityClass={}, blockClass={}, entityId={}, blockId={}",
                part,
                bufferClass.getName(),
                buffer instanceof KineticMachineVboSource,
                entity.getClass().getName(),
                block.getClass().getName(),
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()),
                BuiltInRegistries.BLOCK.getKey(block)
            );
        }
        if (
            bufferClass != ShadeSeparatingSuperByteBuffer.class
                && !bufferClass.getName().equals(CREATE_BETTER_FPS_BUFFER)
        ) {
            return reject(part, Reason.BUFFER_TYPE);
        }

        // The buffer must expose the template accessors and use default color and overlay, because
        // the cached mesh bakes in only template and light.
        if (
            !(buffer instanceof KineticMachineVboSource source)
                || !(addon
                    ? source.stellar$kineticMachineHasStaticDefaultOverlayAttributes()
                    : source.stellar$kineticMachineHasCacheableDefaultOverlayAttributes()
                )
                || !source.stellar$kineticMachineHasDefaultColor()
        ) {
            return reject(part, Reason.ATTRIBUTES);
        }

        // Logged once, before the consumer checks, so the log shows why a consumer may be
        // rejected.
        if (diagnostics && !consumerLogged) {
            consumerLogged = true;
            BufferBuilderFormatAccessor format =
                consumer instanceof BufferBuilderFormatAccessor formatAccessor
                    ? formatAccessor
                    : null;
            IrisBufferBuilderMetadataAccessor metadata =
                consumer instanceof IrisBufferBuilderMetadataAccessor metadataAccessor
                    ? metadataAccessor
                    : null;
            StellarCreateOptimization.LOGGER.info(
                "Copycats VBO consumer: class={}, format={}, mode={}, metadataAccessor={}, block={}, renderType={}, local=[{},{},{}]",
                consumer == null ? null : consumer.getClass().getName(),
                format == null ? null : format.stellar$getFormat(),
                format == null ? null : format.stellar$getMode(),
                metadata != null,
                metadata == null ? null : metadata.stellar$getIrisCurrentBlock(),
                metadata == null ? null : metadata.stellar$getIrisCurrentRenderType(),
                metadata == null ? null : metadata.stellar$getIrisCurrentLocalPosX(),
                metadata == null ? null : metadata.stellar$getIrisCurrentLocalPosY(),
                metadata == null ? null : metadata.stellar$getIrisCurrentLocalPosZ()
            );
        }
        if (
            !(consumer instanceof BufferBuilder)
                || !(consumer instanceof BufferBuilderFormatAccessor format)
        ) {
            return reject(part, Reason.CONSUMER);
        }

        if (!(consumer instanceof IrisBufferBuilderMetadataAccessor metadata)) {
            return reject(part, Reason.METADATA_ACCESS);
        }

        // Only quads in the Iris terrain format are accepted, and only when the mesh layout probe
        // succeeds.
        if (
            format.stellar$getFormat() != IrisVertexFormats.TERRAIN
                || format.stellar$getMode() != VertexFormat.Mode.QUADS
                || !supportsMeshLayout()
        ) {
            return reject(part, Reason.FORMAT);
        }

        // Iris per-vertex metadata must be unset (block and render type -1, local position 0),
        // since instanced meshes carry none of it.
        if (
            metadata.stellar$getIrisCurrentBlock() != -1
                || metadata.stellar$getIrisCurrentRenderType() != -1
                || metadata.stellar$getIrisCurrentLocalPosX() != 0
                || metadata.stellar$getIrisCurrentLocalPosY() != 0
                || metadata.stellar$getIrisCurrentLocalPosZ() != 0
        ) {
            return reject(part, Reason.METADATA);
        }

        // Without a persistent buffer context there is no owner to queue under, so the instance
        // falls back.
        PersistentKineticBufferContextAccess context =
            PersistentKineticVboCache.currentBufferContext(consumer);
        if (context == null || pipeline != CopycatKineticShader.currentPipeline()) {
            return reject(part, Reason.CONTEXT);
        }

        RenderType type = context.stellar$getPersistentKineticRenderType();
        RenderType base = type;
        // Iris wrappers are peeled off so the material can be compared with the vanilla layers;
        // the wrapped type still serves as key and queue type.
        while (base instanceof OuterWrappedRenderType wrapped) {
            base = wrapped.unwrap();
        }
        if (diagnostics && !PART_TYPE_LOGGED[part.ordinal()]) {
            PART_TYPE_LOGGED[part.ordinal()] = true;
            StellarCreateOptimization.LOGGER.info(
                "Copycats VBO layer: part={}, wrapped={}, base={}",
                part,
                type,
                base
            );
        }
        // Only solid, cutout and cutout-mipped bases are batched; any other layer falls back with
        // MATERIAL.
        if (base == RenderType.solid()) {
            if (diagnostics) {
                ++solid;
            }
        } else if (base == RenderType.cutout()) {
            if (diagnostics) {
                ++cutout;
            }
        } else if (base == RenderType.cutoutMipped()) {
            if (diagnostics) {
                ++cutoutMipped;
            }
        } else {
            return reject(part, Reason.MATERIAL);
        }

        // Combined transform of the caller's pose stack and the buffer's own transforms; this is
        // what gets stored per instance.
        POSE.set(input.last().pose()).mul(buffer.getTransforms().last().pose());
        NORMAL.set(input.last().normal()).mul(buffer.getTransforms().last().normal());
        if (!supportsPose(POSE, NORMAL)) {
            return reject(part, Reason.POSE);
        }

        // Only an exact TemplateMesh with a positive vertex count divisible by 4 and at most
        // 65,536 vertices is used; 24 vertices passes, 26 does not.
        TemplateMesh template = source.stellar$kineticMachineTemplate();
        if (
            template == null
                || template.getClass() != TemplateMesh.class
                || template.vertexCount() <= 0
                || (template.vertexCount() & 3) != 0
                || template.vertexCount() > MAX_INSTANCES
        ) {
            return reject(part, Reason.TEMPLATE);
        }
        if (diagnostics) {
            ++eligible;
        }

        // Light is part of the key because build bakes it into the mesh, so the same template
        // under two light values yields two meshes.
        ModelKey key = new ModelKey(
            template,
            addon ? source.stellar$kineticMachineEffectiveLight()
                : source.stellar$kineticMachinePackedLight(),
            type
        );
        // The get also refreshes the key's access order, keeping candidates in use away from
        // eviction.
        Candidate candidate = CANDIDATES.get(key);
        if (candidate == null) {
            if (!makeCandidateRoom()) {
                return reject(part, Reason.BUDGET);
            }

            candidate = new Candidate(key);
            CANDIDATES.put(key, candidate);
        }

        // Counted before the reuse check, so a new key rejected this frame still becomes eligible
        // next frame.
        candidate.observe();
        if (candidate.rejected) {
            return reject(part, Reason.TEMPLATE);
        }
        // Requires at least two sightings in the immediately preceding frame; a key seen 3 times
        // in frame 10 is batched in frame 11, while a key first seen in frame 11 falls back for
        // all of frame 11.
        if (candidate.previousCount < 2) {
            return reject(part, Reason.REUSE);
        }

        ShaderInstance shader = CopycatKineticShader.prepare();
        if (shader == null) {
            return reject(part, Reason.SHADER);
        }
        // Caps queued instances per frame at 65,536 in total.
        if (pending >= MAX_INSTANCES) {
            return reject(part, Reason.BUDGET);
        }

        // The mesh is built lazily on the first eligible use; build counts its own rejection, so a
        // null result returns false directly.
        Entry entry = candidate.entry;
        if (entry == null) {
            entry = build(candidate, part);
            if (entry == null) {
                return false;
            }
        } else if (diagnostics) {
            ++hits;
        }

        Queue queue =
            queueFor(context.stellar$getPersistentKineticOwner(), type);
        if (queue == null) {
            return reject(part, Reason.BUDGET);
        }

        Bucket bucket = queue.buckets.get(entry);
        if (bucket == null) {
            bucket = new Bucket(entry);
            queue.buckets.put(entry, bucket);
        }

        // Fails only when acquire cannot find room within MAX_ARRAY_FLOATS.
        if (!bucket.add(POSE, NORMAL)) {
            return reject(part, Reason.BUDGET);
        }
        // A bucket joins the active list when it gets its first unretired instance since the last
        // flush.
        if (bucket.count - bucket.retired == 1) {
            queue.active.add(bucket);
        }

        // Each queued instance pins the mesh, so trimming, pruning and eviction skip the entry
        // until it is drawn or replayed.
        ++entry.pins;
        ++pending;
        if (diagnostics) {
            ++queued;
            ++PART_STATS[part.ordinal()][1];
        }

        // The pose is now held by the bucket, so the buffer is reset and true tells the caller the
        // instance is handled.
        buffer.reset();
        return true;
    }

    /**
     * Class names are checked first through the cached lookups, then the registry IDs for both
     * block entity and block.
     */
    private static boolean isCopycatCogwheel(KineticBlockEntity entity) {
        if (entity == null
            || !COG_ENTITIES.get(entity.getClass())
            || !COG_BLOCKS.get(entity.getBlockState().getBlock().getClass())) {
            return false;
        }

        ResourceLocation be = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType());
        ResourceLocation block = BuiltInRegistries.BLOCK.getKey(entity.getBlockState().getBlock());
        return be != null
            && be.getNamespace().equals("copycats")
            && be.getPath().equals("copycat_cogwheel")
            && block.getNamespace().equals("copycats")
            && (block.getPath().equals("copycat_cogwheel")
                || block.getPath().equals("copycat_large_cogwheel"));
    }

    /**
     * True only for the small cogwheel block; the large cogwheel passes isCopycatCogwheel but
     * fails this.
     */
    static boolean isSmallCopycatCogwheel(KineticBlockEntity entity) {
        return isCopycatCogwheel(entity)
            && BuiltInRegistries.BLOCK.getKey(entity.getBlockState().getBlock())
            .getPath()
            .equals("copycat_cogwheel");
    }

    static boolean isCopycatShaft(KineticBlockEntity entity) {
        if (entity == null
            || !SHAFT_ENTITIES.get(entity.getClass())
            || !SHAFT_BLOCKS.get(entity.getBlockState().getBlock().getClass())) {
            return false;
        }

        ResourceLocation be = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType());
        ResourceLocation block = BuiltInRegistries.BLOCK.getKey(entity.getBlockState().getBlock());
        return be != null
            && be.getNamespace().equals("copycats")
            && be.getPath().equals("copycat_shaft")
            && block.getNamespace().equals("copycats")
            && block.getPath().equals("copycat_shaft");
    }

    /**
     * Repeats render's setting, disabled and pass checks for Copycats parts without needing a
     * buffer or consumer.
     */
    static boolean canSelectShaftMaterial(KineticBlockEntity entity) {
        return StellarClientConfig.copycatKineticVbo().enabled()
            && !disabled
            && ShadersModHelper.isShaderPackInUse()
            && ImmediateState.isRenderingLevel
            && !BeltGeometryRenderBatch.isShadowPass()
            && !BackendManager.isBackendOn()
            && !KineticDebugger.isActive()
            && KineticVboRenderStatePolicy.isRenderable(entity);
    }

    static boolean diagnosticsEnabled() {
        return diagnostics;
    }

    /**
     * A probe that throws disables the cache for good until clearWorld, and the instance falls
     * back with FORMAT.
     */
    private static boolean supportsMeshLayout() {
        try {
            return CopycatKineticMesh.supportsLayout();
        } catch (Throwable failure) {
            disable("Copycats vertex layout is unavailable; retaining the original renderer", failure);
            return false;
        }
    }

    /**
     * Translation must lie within ±1,000,000, and the normal matrix must match the pose's 3x3
     * block within 0.001 per element, consistent with draws uploading only the 12 pose floats.
     */
    private static boolean supportsPose(Matrix4f pose, Matrix3f normal) {
        if (!KineticVboPolicy.supportsRigidInstancePose(pose)
            || Math.abs(pose.m30()) > 1_000_000.0F
            || Math.abs(pose.m31()) > 1_000_000.0F
            || Math.abs(pose.m32()) > 1_000_000.0F) {
            return false;
        }

        for (int column = 0; column < 3; ++column) {
            for (int row = 0; row < 3; ++row) {
                if (!Float.isFinite(normal.get(column, row))
                    || Math.abs(normal.get(column, row) - pose.get(column, row)) > 1.0E-3F) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Builds and registers the static mesh for a candidate under the shared external budget;
     * returns null after counting a rejection.
     */
    private static Entry build(Candidate candidate, Part part) {
        long bytes = CopycatKineticMesh.estimateBytes(candidate.key.template.vertexCount());
        long budget = PersistentKineticVboCache.externalMeshBudget();
        // The byte estimate must be at most 8 MiB and within the budget, and build time must
        // remain; otherwise no mesh is built this call.
        if (bytes > MAX_MESH_BYTES
            || bytes > budget
            || !PersistentKineticVboCache.hasExternalBuildTime()) {
            reject(part, Reason.BUDGET);
            return null;
        }

        // Frees unpinned meshes not seen in this or the previous frame, so hot meshes are kept.
        trimMeshes(bytes, budget, true);
        PersistentKineticVboCache.MeshBudgetLease lease =
            PersistentKineticVboCache.reserveExternalMesh(bytes, false);
        // If reservation fails, idle unpinned meshes are closed one at a time in LRU order,
        // retrying after each, until a lease is granted.
        if (lease == null) {
            for (Candidate older : CANDIDATES.values()) {
                if (older.entry != null
                    && older.entry.pins == 0
                    && older.lastFrame < frame - 1L) {
                    close(older);
                    lease = PersistentKineticVboCache.reserveExternalMesh(bytes, false);
                    if (lease != null) {
                        break;
                    }
                }
            }
        }
        // Last attempt passes true as the second argument to reserveExternalMesh.
        if (lease == null) {
            lease = PersistentKineticVboCache.reserveExternalMesh(bytes, true);
        }
        if (lease == null) {
            reject(part, Reason.BUDGET);
            return null;
        }

        // Build time is recorded in the finally block whether the build succeeds or throws.
        long started = System.nanoTime();
        try {
            VertexBuffer mesh = CopycatKineticMesh.build(candidate.key.template, candidate.key.light);
            Entry entry = new Entry(candidate.key, mesh, lease, bytes);
            candidate.entry = entry;
            residentBytes += bytes;
            if (diagnostics) {
                ++built;
                staticBytes += bytes;
            }
            return entry;
        } catch (IllegalArgumentException unsupported) {
            // An IllegalArgumentException marks only this candidate as rejected, so later calls
            // fall back with TEMPLATE until the candidate is evicted.
            lease.close();
            candidate.rejected = true;
            reject(part, Reason.TEMPLATE);
            return null;
        } catch (Throwable failure) {
            // Any other failure releases the lease and disables the whole cache.
            lease.close();
            disable("Copycats template build failed; retaining the original renderer", failure);
            reject(part, Reason.BUILD);
            return null;
        } finally {
            PersistentKineticVboCache.recordExternalBuildTime(started);
        }
    }

    /**
     * Returns the existing queue for owner and type, or creates one if fewer than 128 exist; null
     * makes render fall back.
     */
    private static Queue queueFor(Object owner, RenderType type) {
        LinkedHashMap<RenderType, Queue> queues = OWNERS.get(owner);
        Queue queue = queues == null ? null : queues.get(type);
        if (queue != null) {
            return queue;
        }

        if (queueCount >= MAX_QUEUES) {
            return null;
        }

        if (queues == null) {
            queues = new LinkedHashMap<>();
            OWNERS.put(owner, queues);
        }

        queue = new Queue();
        queues.put(type, queue);
        ++queueCount;
        return queue;
    }

    /**
     * True only when some bucket for this owner and type holds instances not yet flushed.
     */
    public static boolean hasQueued(Object owner, RenderType type) {
        LinkedHashMap<RenderType, Queue> queues = OWNERS.get(owner);
        Queue queue = queues == null ? null : queues.get(type);
        return queue != null && !queue.active.isEmpty();
    }

    /**
     * Flushes one owner and render type: instanced draw when possible, replay of whatever stays
     * undrawn, then reset of bucket counts so the queue can be reused.
     */
    public static void drawQueued(Object owner, RenderType type) {
        LinkedHashMap<RenderType, Queue> queues = OWNERS.get(owner);
        Queue queue = queues == null ? null : queues.get(type);
        if (queue == null || queue.active.isEmpty()) {
            return;
        }

        // The active shader is checked before drawing, because the instanced draw needs the
        // cache's own shader.
        ShaderInstance original = RenderSystem.getShader();
        if (disabled || !CopycatKineticShader.matches(original)) {
            if (diagnostics) {
                if (disabled) {
                    ++disabledFlushes;
                } else {
                    ++shaderMismatches;
                }
            }
        } else {
            try {
                // Buckets that were drawn are expected to be retired through markDrawn; any thrown
                // failure disables the cache and leaves the rest for replay.
                PersistentKineticVboCache.drawRigidInstanceBatches(
                    CopycatKineticShader.prepare(),
                    queue.active,
                    3
                );
            } catch (Throwable failure) {
                if (diagnostics) {
                    ++drawFailures;
                }
                disable("Copycats instance draw failed; replaying only undrawn instances", failure);
            }
        }

        // View and projection are copied lazily, only when a replay is actually needed.
        Matrix4f view = null;
        Matrix4f projection = null;
        // Any bucket with retired below count was not drawn; it disables the cache and is replayed
        // through the original shader so every pin is released.
        for (Bucket bucket : queue.active) {
            if (bucket.retired == bucket.count) {
                continue;
            }

            // Instances left undrawn are replayed from the original templates so none stay pinned.
            if (diagnostics) {
                ++undrawnBatches;
            }
            disable("Copycats instances remain undrawn at flush; replaying original templates", null);
            if (original == null) {
                throw new IllegalStateException("Accepted Copycats geometry has no active replay shader");
            }
            if (view == null) {
                view = new Matrix4f(RenderSystem.getModelViewMatrix());
                projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            }
            // Each replay batch holds at most 65,536 vertices: a 24-vertex template replays up to
            // 2730 instances per batch (65536 / 24, rounded down).
            while (bucket.retired < bucket.count) {
                int batchCount = Math.min(
                    MAX_INSTANCES / bucket.entry.key.template.vertexCount(),
                    bucket.count - bucket.retired
                );
                CopycatKineticMesh.replay(
                    bucket.entry.key.template,
                    bucket.entry.key.light,
                    bucket.data,
                    bucket.retired * INSTANCE_FLOATS,
                    batchCount,
                    original,
                    view,
                    projection,
                    () -> bucket.markReplayed(batchCount)
                );
            }
        }

        // Counts go back to zero but arrays stay with the buckets until releaseQueues recycles
        // them at the next frame.
        queue.active.clear();
        for (Bucket bucket : queue.buckets.values()) {
            bucket.retired = 0;
            bucket.count = 0;
        }
    }

    /**
     * Admits a new key if there is space, otherwise removes the least recently used candidate that
     * was not seen this frame and is not pinned.
     */
    private static boolean makeCandidateRoom() {
        if (CANDIDATES.size() < MAX_CANDIDATES) {
            return true;
        }

        Iterator<Candidate> iterator = CANDIDATES.values().iterator();
        while (iterator.hasNext()) {
            Candidate candidate = iterator.next();
            if (candidate.lastFrame == frame
                || (candidate.entry != null && candidate.entry.pins != 0)) {
                continue;
            }

            close(candidate);
            iterator.remove();
            return true;
        }

        return false;
    }

    /**
     * Removes candidates unseen for more than 120 frames unless their mesh is pinned.
     */
    private static void pruneColdCandidates() {
        Iterator<Candidate> iterator = CANDIDATES.values().iterator();
        while (iterator.hasNext()) {
            Candidate candidate = iterator.next();
            if (frame - candidate.lastFrame > 120L
                && (candidate.entry == null || candidate.entry.pins == 0)) {
                close(candidate);
                iterator.remove();
            }
        }
    }

    /**
     * Closes unpinned meshes in LRU order until resident bytes plus newBytes fit the budget;
     * candidates stay in the map so they can be rebuilt later.
     */
    private static void trimMeshes(long newBytes, long budget, boolean preserveWarm) {
        if (residentBytes + newBytes <= budget) {
            return;
        }

        for (Candidate candidate : CANDIDATES.values()) {
            if (candidate.entry == null
                || candidate.entry.pins != 0
                || (preserveWarm && candidate.lastFrame >= frame - 1L)) {
                continue;
            }

            close(candidate);
            if (residentBytes + newBytes <= budget) {
                return;
            }
        }
    }

    /**
     * Frees the GPU buffer and the budget lease and subtracts its bytes; safe to call on a
     * candidate without a mesh.
     */
    private static void close(Candidate candidate) {
        Entry entry = candidate.entry;
        if (entry == null) {
            return;
        }

        entry.mesh.close();
        entry.lease.close();
        residentBytes -= entry.bytes;
        candidate.entry = null;
    }

    /**
     * Closes every mesh, pinned or not, so callers reach it only when nothing is pending or
     * everything is being cleared.
     */
    private static void clearCandidates() {
        for (Candidate candidate : CANDIDATES.values()) {
            close(candidate);
        }

        CANDIDATES.clear();
    }

    /**
     * Returns every bucket array to the pool and drops all queues, which resets the 128-queue
     * limit for the new frame.
     */
    private static void releaseQueues() {
        for (LinkedHashMap<RenderType, Queue> queues : OWNERS.values()) {
            for (Queue queue : queues.values()) {
                for (Bucket bucket : queue.buckets.values()) {
                    recycle(bucket.data);
                }
            }
        }

        OWNERS.clear();
        queueCount = 0;
    }

    /**
     * Reuses the first pooled array that is large enough; otherwise drops pooled arrays from the
     * front until a new one fits MAX_ARRAY_FLOATS, and returns null if it still does not.
     */
    private static float[] acquire(int minimum) {
        Iterator<float[]> iterator = ARRAY_POOL.iterator();
        while (iterator.hasNext()) {
            float[] data = iterator.next();
            if (data.length >= minimum) {
                iterator.remove();
                return data;
            }
        }

        while (arrayFloats + minimum > MAX_ARRAY_FLOATS && !ARRAY_POOL.isEmpty()) {
            arrayFloats -= ARRAY_POOL.removeFirst().length;
        }

        if (arrayFloats + minimum > MAX_ARRAY_FLOATS) {
            return null;
        }

        float[] data = new float[minimum];
        arrayFloats += minimum;
        return data;
    }

    /**
     * The initial empty array is never pooled; beyond 16 pooled arrays, the array is dropped and
     * its floats leave the running total.
     */
    private static void recycle(float[] data) {
        if (data.length == 0) {
            return;
        }

        if (ARRAY_POOL.size() < 16) {
            ARRAY_POOL.addLast(data);
        } else {
            arrayFloats -= data.length;
        }
    }

    /**
     * Resets all world state, including the disabled flag and the startup diagnostic windows.
     */
    public static void clearWorld() {
        // Calls from other threads are deferred to the render thread, where the GPU buffers are
        // closed.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(CopycatKineticVboCache::clearWorld);
            return;
        }

        releaseQueues();
        clearCandidates();
        ARRAY_POOL.clear();
        pending = 0;
        arrayFloats = 0;
        pipeline = null;
        consumerLogged = false;
        failureLogged = false;
        disabled = false;
        Arrays.fill(PART_TYPE_LOGGED, false);
        Arrays.fill(PART_SOURCE_LOGGED, false);
        CopycatKineticMaterials.clearDiagnostics();
        diagnosticWindowsRemaining = STARTUP_DIAGNOSTIC_WINDOWS;
        diagnostics = true;
        lastLog = System.nanoTime();
        CopycatKineticShader.onResourceReload();
        resetStats();
    }

    /**
     * Switches batching off for the rest of the world session; only the first message is logged
     * until clearWorld resets failureLogged.
     */
    private static void disable(String message, Throwable failure) {
        disabled = true;
        if (failureLogged) {
            return;
        }

        failureLogged = true;
        if (failure == null) {
            StellarCreateOptimization.LOGGER.warn(message);
        } else {
            StellarCreateOptimization.LOGGER.warn(message, failure);
        }
    }

    /**
     * Always returns false so callers can write return reject(...); counts are kept only while
     * diagnostics is on.
     */
    private static boolean reject(Part part, Reason reason) {
        if (diagnostics) {
            ++REJECTIONS[reason.ordinal()];
            ++PART_STATS[part.ordinal()][2 + reason.ordinal()];
        }
        return false;
    }

    private static void resetStats() {
        instanceBytes = 0L;
        staticBytes = 0L;
        replayed = 0L;
        draws = 0L;
        drawn = 0L;
        queued = 0L;
        built = 0L;
        hits = 0L;
        eligible = 0L;
        candidates = 0L;
        unflushedFrames = 0L;
        undrawnBatches = 0L;
        disabledFlushes = 0L;
        shaderMismatches = 0L;
        drawFailures = 0L;
        cutoutMipped = 0L;
        cutout = 0L;
        solid = 0L;
        Arrays.fill(REJECTIONS, 0L);
        for (long[] counts : PART_STATS) {
            Arrays.fill(counts, 0L);
        }
    }

    /**
     * Which renderer entry produced an instance; used only as a statistics index and to pick light
     * and attribute rules.
     */
    private enum Part {
        ROTATING,
        LARGE_COG_SHAFT,
        SHAFT,
        GIRDER,
        AERONAUTICS,
        UNSUPPORTED
    }

    /**
     * Fallback causes, one per check in render plus BUILD for mesh build failures.
     */
    private enum Reason {
        DISABLED,
        PASS,
        BACKEND,
        ENTITY,
        BUFFER_TYPE,
        ATTRIBUTES,
        CONSUMER,
        METADATA_ACCESS,
        FORMAT,
        METADATA,
        CONTEXT,
        MATERIAL,
        POSE,
        TEMPLATE,
        REUSE,
        SHADER,
        BUDGET,
        BUILD
    }

    /**
     * Template compared by identity, light by value and render type by equals; hashCode matches
     * this by using the identity hash of the template.
     */
    private record ModelKey(TemplateMesh template, int light, RenderType type) {
        @Override
        public boolean equals(Object other) {
            return other instanceof ModelKey key
                && template == key.template
                && light == key.light
                && Objects.equals(type, key.type);
        }

        @Override
        public int hashCode() {
            return (System.identityHashCode(template) * 31 + light) * 31 + type.hashCode();
        }
    }

    /**
     * Per-key state: the built mesh if any, a permanent rejection flag, and per-frame sighting
     * counts that decide reuse.
     */
    private static final class Candidate {
        final ModelKey key;

        Entry entry;

        boolean rejected;

        /**
         * Long.MIN_VALUE means not yet observed; observe sets it before any other check reads it.
         */
        long lastFrame = Long.MIN_VALUE;

        int currentCount;

        int previousCount;

        Candidate(ModelKey key) {
            this.key = key;
        }

        /**
         * On the first sighting of a new frame, the previous frame's count carries over only when
         * the gap is exactly one frame; skipping frames resets it to 0.
         */
        void observe() {
            if (lastFrame != frame) {
                previousCount = lastFrame == frame - 1L ? currentCount : 0;
                currentCount = 0;
                lastFrame = frame;
            }

            // Saturates at 65,536 so the count cannot grow without bound.
            if (currentCount < MAX_INSTANCES) {
                ++currentCount;
            }
        }
    }

    /**
     * Built mesh with its budget lease and estimated size; all three are released together in
     * close.
     */
    private static final class Entry {
        final ModelKey key;

        final VertexBuffer mesh;

        final PersistentKineticVboCache.MeshBudgetLease lease;

        final long bytes;

        /**
         * Number of queued instances using this mesh that are not yet drawn or replayed; any
         * nonzero value blocks closing.
         */
        int pins;

        Entry(
            ModelKey key,
            VertexBuffer mesh,
            PersistentKineticVboCache.MeshBudgetLease lease,
            long bytes
        ) {
            this.key = key;
            this.mesh = mesh;
            this.lease = lease;
            this.bytes = bytes;
        }
    }

    /**
     * Buckets keyed by entry identity, plus the list of buckets holding unflushed instances in the
     * order they were first filled.
     */
    private static final class Queue {
        final IdentityHashMap<Entry, Bucket> buckets = new IdentityHashMap<>();

        final ArrayList<Bucket> active = new ArrayList<>();
    }

    /**
     * Instances of one mesh within one queue; instances from retired up to count are the ones not
     * yet flushed.
     */
    private static final class Bucket implements PersistentKineticVboCache.RigidInstanceBatch {
        final Entry entry;

        /**
         * Starts empty so add grows it through acquire on the first instance.
         */
        float[] data = new float[0];

        int count;

        int retired;

        Bucket(Entry entry) {
            this.entry = entry;
        }

        /**
         * Appends one instance, growing the array first when needed; returns false only when no
         * array can be obtained.
         */
        boolean add(Matrix4f pose, Matrix3f normal) {
            int offset = count * INSTANCE_FLOATS;
            if (offset + INSTANCE_FLOATS > data.length) {
                // Grows to at least 336 floats (16 instances) and otherwise doubles: the 17th
                // instance takes the array from 336 to 672 floats, never above 65,536 instances.
                int capacity = Math.min(
                    MAX_INSTANCES * INSTANCE_FLOATS,
                    Math.max(336, Math.max(offset + INSTANCE_FLOATS, data.length * 2))
                );
                float[] replacement = acquire(capacity);
                if (replacement == null) {
                    return false;
                }

                System.arraycopy(data, 0, replacement, 0, offset);
                // The old array is dropped rather than pooled, so its floats are subtracted from
                // arrayFloats.
                arrayFloats -= data.length;
                data = replacement;
            }

            // For each column c, slots 4c to 4c+2 receive the pose column and slot 4c+3 the c-th
            // translation component; slots 12 to 20 receive the normal matrix column by column.
            for (int column = 0; column < 3; ++column) {
                for (int row = 0; row < 3; ++row) {
                    data[offset + column * 4 + row] = pose.get(column, row);
                    data[offset + 12 + column * 3 + row] = normal.get(column, row);
                }
                data[offset + column * 4 + 3] = pose.get(3, column);
            }

            ++count;
            return true;
        }

        @Override
        public VertexBuffer mesh() {
            return entry.mesh;
        }

        /**
         * Only instances not yet retired are drawn.
         */
        @Override
        public int instanceCount() {
            return count - retired;
        }

        /**
         * Copies the 12 pose floats of each unretired instance and leaves out the normal floats.
         */
        @Override
        public void copyInstancesTo(FloatBuffer target) {
            for (int i = retired; i < count; ++i) {
                target.put(
                    data,
                    i * INSTANCE_FLOATS,
                    12
                );
            }
        }

        /**
         * Retires every remaining instance at once, releasing their pins and pending count.
         */
        @Override
        public void markDrawn() {
            int instances = count - retired;
            entry.pins -= instances;
            pending -= instances;
            retired = count;
            if (diagnostics) {
                drawn += instances;
                ++draws;
                // 48 bytes per instance, the 12 pose floats at 4 bytes each.
                instanceBytes += instances * 48L;
            }
        }

        /**
         * Called after each replay batch so the loop in drawQueued advances retired and releases
         * that many pins.
         */
        void markReplayed(int instances) {
            entry.pins -= instances;
            pending -= instances;
            retired += instances;
            if (diagnostics) {
                replayed += instances;
            }
        }
    }
}
