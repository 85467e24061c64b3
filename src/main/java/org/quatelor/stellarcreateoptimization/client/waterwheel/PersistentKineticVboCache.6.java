package org.quatelor.stellarcreateoptimization.client.waterwheel;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;
import com.simibubi.create.content.kinetics.KineticDebugger;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.kinetics.waterwheel.LargeWaterWheelBlockEntity;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.backend.BackendManager;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.quatelor.stellarcreateoptimization.client.render.RenderResourceBudget;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderManager;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftRenderOptimization;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class PersistentKineticVboCache {
    /**
     * Caps the distinct packed-light values recorded per base key. Past this, new values are
     * counted as untracked rather than stored.
     */
    private static final int MAX_PACKED_LIGHT_VARIANTS_PER_BASE = 256;
    /**
     * Caps the number of base keys. Once reached, observations for unseen bases are counted but
     * never stored.
     */
    private static final int MAX_TRACKED_PACKED_LIGHT_BASES = 1024;

    /**
     * Access-ordered, so get() and put() move an entry to the tail and iteration runs from least
     * to most recently used.
     */
    private static final LinkedHashMap<CacheKey, CacheEntry> CACHE = new LinkedHashMap<>(128, 0.75F, true);
    private static final IdentityHashMap<TemplateMesh, SuperByteBuffer> CHAIN_WHEEL_MODEL_KEYS = new IdentityHashMap<>();
    private static final IdentityHashMap<Object, LinkedHashMap<RenderType, DrawQueue>> QUEUED_DRAWS =
        new IdentityHashMap<>();
    private static final IdentityHashMap<DrawQueue, Boolean> FLUSHING_DRAWS = new IdentityHashMap<>();
    /**
     * Access-ordered like CACHE. Keys use identity hashes of model, state and material rather than
     * equals(), and include the generation, so bases recorded before a generation bump never match
     * again.
     */
    private static final LinkedHashMap<LightVariantKey, IntOpenHashSet> PACKED_LIGHT_VARIANTS =
        new LinkedHashMap<>(128, 0.75F, true);
    private static final CacheStats STATS = new CacheStats();
    private static MachineHandles spoutHandles = new MachineHandles(3);
    private static long frame = 1L;
    private static long generation = 1L;
    private static long cachedBytes;
    private static long uploadNanosThisFrame;
    private static long observedPackedLightVariants;
    private static long untrackedPackedLightObservations;
    private static int maxPackedLightVariantsPerBase;
    private static boolean packedLightVariantsTruncated;
    private static long lastShaderPackCheckFrame = Long.MIN_VALUE;
    private static String shaderPackName;
    private static boolean shaderPackKnown;
    private static boolean shaderPackActive;
    private static boolean disabledUntilReload;
    private static boolean failureLogged;
    private static BuildSession activeBuild;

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

    private record LightVariantKey(int modelIdentity, int stateIdentity, int materialIdentity,
                                   boolean shadowPass, boolean instanceLight,
                                   KineticIrisVboBuilder.Layout layout,
                                   KineticIrisVboBuilder.RenderedIds renderedIds,
                                   long generation) {}

    private enum LightVariantObservation { NEW, KNOWN, UNTRACKED }

    private record BuildSession(KineticBlockEntity blockEntity, SuperByteBuffer buffer, VertexConsumer consumer,
                                PoseStack inputPose, Object contextOwner, RenderType contextRenderType,
                                DrawQueue contextQueue, CacheKey key, Direction.Axis axis, float exactAngle,
                                int packedLight, int instanceColor, boolean shadowPass,
                                KineticIrisVboBuilder.Layout layout,
                                KineticIrisVboBuilder.RenderedIds renderedIds,
                                StellarClientConfig.WaterWheelVboSettings settings) {}

    private record ColoredReplayMesh(TemplateMesh template, Matrix4f localPose, Matrix3f localNormal,
                                     KineticIrisVboBuilder.Layout layout, int packedLight,
                                     KineticIrisVboBuilder.RenderedIds renderedIds) {}

    private static boolean isSupportedKineticMachine(KineticBlockEntity blockEntity) {
        return KineticVboPolicy.supportsKineticMachineType(blockEntity.getClass());
    }

    private static CacheEntry directKineticMachineEntry(
        SmartBlockEntity blockEntity,
        SuperByteBuffer buffer,
        BlockState state,
        int lightSection,
        boolean shadowPass,
        KineticIrisVboBuilder.Layout layout,
        int entity,
        int blockEntityRendering,
        int item
    ) {
        // Convenience overload that always passes usesInstanceLight=false.
        return directKineticMachineEntry(blockEntity, buffer, state, lightSection, shadowPass, false,
            layout, entity, blockEntityRendering, item);
    }

    private static CacheEntry directKineticMachineEntry(
        SmartBlockEntity blockEntity,
        SuperByteBuffer buffer,
        BlockState state,
        int lightSection,
        boolean shadowPass,
        boolean usesInstanceLight,
        KineticIrisVboBuilder.Layout layout,
        int entity,
        int blockEntityRendering,
        int item
    ) {
        MachineHandles handles = machineHandles(blockEntity, false);
        if (handles == null) return null;
        CacheEntry direct = handles.findDirect(buffer, state, null, lightSection, shadowPass,
            usesInstanceLight,
            layout, entity, blockEntityRendering, item, generation);
        if (direct != null) STATS.directHandleHits++;
        return direct;
    }

    private static CacheEntry cachedKineticMachineEntry(SmartBlockEntity blockEntity, CacheKey key) {
        MachineHandles handles = machineHandles(blockEntity, false);
        if (handles != null) {
            CacheEntry direct = handles.find(key);
            if (direct != null) {
                STATS.directHandleHits++;
                return direct;
            }
        }

        CacheEntry cached = CACHE.get(key);
        // A closed entry is still returned to the caller, but only open entries are remembered in
        // the handles.
        if (cached != null && !cached.closed) rememberKineticMachineEntry(blockEntity, key, cached);
        return cached;
    }

    private static void rememberKineticMachineEntry(SmartBlockEntity blockEntity, CacheKey key, CacheEntry entry) {
        MachineHandles handles = machineHandles(blockEntity, true);
        if (handles != null) handles.remember(key, entry);
    }

    private static MachineHandles machineHandles(SmartBlockEntity blockEntity, boolean create) {
        // Exact class match, so every plain spout shares one static handle set of capacity 3.
        // Spout subclasses go through the accessor path below.
        if (blockEntity.getClass() == SpoutBlockEntity.class) return spoutHandles;
        if (blockEntity instanceof KineticMachineVboHandleAccess access) {
            Object stored = access.stellar$getKineticMachineVboHandles();
            if (stored instanceof MachineHandles handles) return handles;
            // Lookups pass create=false, so a miss never attaches a handle object to the block
            // entity.
            if (!create) return null;
            MachineHandles handles = new MachineHandles();
            access.stellar$setKineticMachineVboHandles(handles);
            return handles;
        }
        return null;
    }

    private static LightVariantObservation observePackedLightVariant(
        CacheKey key,
        int actualPackedLight
    ) {
        LightVariantKey baseKey = new LightVariantKey(
            System.identityHashCode(key.model),
            System.identityHashCode(key.state),
            System.identityHashCode(key.material),
            key.shadowPass,
            key.instanceLight,
            key.layout,
            key.renderedIds,
            key.generation);
        IntOpenHashSet variants = PACKED_LIGHT_VARIANTS.get(baseKey);
        if (variants == null) {
            // Only new bases are refused here. Bases already tracked keep accepting values up to
            // the per-base cap.
            if (PACKED_LIGHT_VARIANTS.size() >= MAX_TRACKED_PACKED_LIGHT_BASES)
                return recordUntrackedPackedLightObservation();
            variants = new IntOpenHashSet();
            PACKED_LIGHT_VARIANTS.put(baseKey, variants);
        }
        // Checked before the size cap, so a full set still reports KNOWN for values it already
        // holds.
        if (variants.contains(actualPackedLight)) return LightVariantObservation.KNOWN;
        if (variants.size() >= MAX_PACKED_LIGHT_VARIANTS_PER_BASE)
            return recordUntrackedPackedLightObservation();
        variants.add(actualPackedLight);
        observedPackedLightVariants++;
        STATS.newPackedLightVariants++;
        maxPackedLightVariantsPerBase = Math.max(maxPackedLightVariantsPerBase, variants.size());
        return LightVariantObservation.NEW;
    }

    private static LightVariantObservation recordUntrackedPackedLightObservation() {
        // Sticky until diagnostics are reset, so logged variant counts can be read as a lower
        // bound.
        packedLightVariantsTruncated = true;
        untrackedPackedLightObservations++;
        return LightVariantObservation.UNTRACKED;
    }

    public static boolean isBuildingStaticEntry(KineticBlockEntity blockEntity, SuperByteBuffer buffer) {
        BuildSession session = activeBuild;
        return session != null && session.blockEntity == blockEntity && session.buffer == buffer;
    }

    public static boolean buildAndQueue(
        SuperByteBuffer immediateBuffer,
        TemplateMesh template,
        int vertexColor,
        PoseStack pose,
        VertexConsumer consumer
    ) {
        BuildSession session = activeBuild;
        if (session == null) return false;
        // Any mismatch leaves the session in place, so a later call with the matching buffer,
        // consumer and pose can still consume it.
        if (
            session.buffer != immediateBuffer
                || session.consumer != consumer
                || session.inputPose != pose
        ) {
            STATS.sessionMismatches++;
            return false;
        }

        // Cleared before any outcome, so a session is used at most once, whether it hits, builds
        // or falls back.
        activeBuild = null;
        // Only -1 goes through the cache. Any other vertex color renders dynamically.
        if (vertexColor != -1) {
            STATS.vertexColorFallbacks++;
            return fallbackToExactDynamicRender(session);
        }

        // Trims before the lookup and the admission checks, so the budget reflects evictions
        // before a new entry is considered.
        trimToBudget(session.settings.maxCacheBytes());

        CacheEntry cached = CACHE.get(session.key);
        if (cached != null && !cached.closed) {
            try {
                STATS.cacheHits++;
                if (!queueAndReset(immediateBuffer, session.contextOwner,
                        session.contextRenderType, session.contextQueue,
                        session.inputPose, session.axis,
                        session.exactAngle, session.instanceColor, cached))
                    return fallbackToExactDynamicRender(session);
                return true;
            } catch (Throwable t) {
                disableUntilReload("cached Iris VBO queue failed", t);
                return fallbackToExactDynamicRender(session);
            }
        }

        long bytes = KineticVboPolicy.vertexBytes(template.vertexCount(), session.layout.stride());
        // A zero or negative size from the policy means the mesh cannot be cached.
        if (bytes <= 0L) {
            STATS.invalidGeometryFallbacks++;
            return fallbackToExactDynamicRender(session);
        }
        if (bytes > session.settings.maxCacheBytes()) {
            STATS.tooLargeFallbacks++;
            return fallbackToExactDynamicRender(session);
        }
        // Once this frame's accumulated upload time reaches the limit, every further miss renders
        // dynamically for the rest of the frame.
        if (uploadNanosThisFrame >= session.settings.maxUploadNanosPerFrame()) {
            STATS.timeBudgetFallbacks++;
            return fallbackToExactDynamicRender(session);
        }
        long scratchBytes = buildScratchBytes(bytes);
        if (!RenderResourceBudget.canStartBuild(bytes, 0L, scratchBytes)) {
            STATS.timeBudgetFallbacks++;
            return fallbackToExactDynamicRender(session);
        }
        if (!admitCacheBuild(bytes, session.settings.maxCacheBytes())) {
            STATS.cacheBudgetFallbacks++;
            return fallbackToExactDynamicRender(session);
        }
        // The ticket is taken only after cache admission succeeds, so a refused admission never
        // holds one. A null ticket means the shared budget changed since canStartBuild.
        RenderResourceBudget.BuildTicket buildTicket = RenderResourceBudget.tryBuild(bytes, 0L, scratchBytes);
        if (buildTicket == null) {
            STATS.timeBudgetFallbacks++;
            return fallbackToExactDynamicRender(session);
        }
        long started = System.nanoTime();
        KineticIrisVboBuilder.PackedMesh packed = null;
        VertexBuffer vertexBuffer = null;
        CacheEntry created = null;
        boolean uploadTimeRecorded = false;
        // The ticket is closed on every path; commit() below hands its reservation to the entry
        // instead.
        try (buildTicket) {
            // Copied, because queueAndReset resets the buffer's transforms while the replay mesh
            // keeps using these matrices.
            Matrix4f localPose = new Matrix4f(immediateBuffer.getTransforms().last().pose());
            Matrix3f packedNormal = new Matrix3f(immediateBuffer.getTransforms().last().normal());
            packed = KineticIrisVboBuilder.build(template,
                localPose, packedNormal, session.layout, session.packedLight, session.shadowPass,
                session.renderedIds);
            long measuredBytes = packed.bytes();
            vertexBuffer = KineticIrisVboBuilder.upload(packed);
            // Freed as soon as the upload returns, and nulled so the catch block never frees it
            // twice.
            free(packed);
            packed = null;
            uploadNanosThisFrame += System.nanoTime() - started;
            // Guards the catch block from adding the same upload time a second time.
            uploadTimeRecorded = true;
            STATS.uploadedBytes += measuredBytes;

            // An entry for this key may have appeared meanwhile; reuse it and drop the fresh upload.
            CacheEntry rebuiltDuplicate = CACHE.get(session.key);
            if (rebuiltDuplicate != null && !rebuiltDuplicate.closed) {
                close(vertexBuffer);
                vertexBuffer = null;
                if (!queueAndReset(immediateBuffer, session.contextOwner,
                        session.contextRenderType, session.contextQueue,
                        session.inputPose, session.axis,
                        session.exactAngle, session.instanceColor, rebuiltDuplicate))
                    return fallbackToExactDynamicRender(session);
                return true;
            }
            // Shadow-pass entries never get a colored replay mesh.
            ColoredReplayMesh coloredReplayMesh = session.shadowPass ? null : new ColoredReplayMesh(
                template, localPose, packedNormal,
                session.layout, session.packedLight, session.renderedIds);
            CacheEntry entry = new CacheEntry(vertexBuffer, measuredBytes, template.vertexCount(),
                false, false, session.shadowPass, false, false, coloredReplayMesh, null, null);
            // Set before commit() so a throw from commit() closes the entry. vertexBuffer is
            // nulled because the entry now owns it.
            created = entry;
            vertexBuffer = null;
            entry.budget = buildTicket.commit();
            CACHE.put(session.key, entry);
            // Nulled right after put, so a failure while queueing cannot close an entry that CACHE
            // now owns.
            created = null;
            // Counts the measured size of the packed mesh, not the earlier estimate.
            cachedBytes += entry.bytes;
            STATS.cacheBuilds++;
            if (!queueAndReset(immediateBuffer, session.contextOwner,
                    session.contextRenderType, session.contextQueue,
                    session.inputPose, session.axis,
                    session.exactAngle, session.instanceColor, entry))
                return fallbackToExactDynamicRender(session);
            return true;
        } catch (Throwable throwable) {
            STATS.buildFailures++;
            if (created != null) close(created);
            if (packed != null) free(packed);
            if (vertexBuffer != null) close(vertexBuffer);
            if (!uploadTimeRecorded) uploadNanosThisFrame += System.nanoTime() - started;
            // Any failure in build, upload or queue turns the cache off until the next world clear
            // or shader-pack change.
            disableUntilReload("Iris VBO creation, upload, or queue failed", throwable);
            return fallbackToExactDynamicRender(session);
        }
    }

    /**
     * Always returns false. The exact rotation is applied so the caller's ordinary dynamic render
     * stays correct.
     */
    private static boolean fallbackToExactDynamicRender(BuildSession session) {
        // Apply the exact rotation so the caller renders the buffer dynamically.
        KineticBlockEntityRenderer.kineticRotationTransform(session.buffer, session.blockEntity,
                session.axis, session.exactAngle, session.packedLight);
        return false;
    }

    public static void finishBuild(KineticBlockEntity blockEntity, SuperByteBuffer buffer) {
        BuildSession session = activeBuild;
        // Only clears the session started for this exact block entity and buffer, so an unrelated
        // session survives.
        if (session != null && session.blockEntity == blockEntity && session.buffer == buffer)
            activeBuild = null;
    }

    public static void clearWorld() {
        // Statistics are logged before resetDiagnostics() zeroes them. The generation is bumped
        // before clearEntries(), so light-variant bases from the old world stop matching.
        advanceContextEpoch();
        logStatistics();
        activeBuild = null;
        CHAIN_WHEEL_MODEL_KEYS.clear();
        discardQueuedDraws();
        clearPackedInstanceArrayPool();
        disabledUntilReload = false;
        failureLogged = false;
        shaderPackActive = false;
        generation++;
        clearEntries();
        clearShaftInstanceBuffer();
        resetDiagnostics();
    }

    public static void onResourceReload() {
        // Forgetting the pack name stops the next refresh from treating its first read as a pack
        // change, which would clear everything a second time. The frame marker reset forces that
        // read.
        shaderPackKnown = false;
        lastShaderPackCheckFrame = Long.MIN_VALUE;
        ShaftInstancingShaderManager.onResourceReload();
        clearWorld();
    }

    private static Eligibility eligibility(
        KineticBlockEntity blockEntity,
        SuperByteBuffer buffer,
        PoseStack pose,
        VertexConsumer consumer,
        StellarClientConfig.WaterWheelVboSettings settings
    ) {
        Class<?> blockEntityClass = blockEntity.getClass();
        // Exact class match. Subclasses of the water wheel are reported separately from other
        // machines.
        if (blockEntityClass != WaterWheelBlockEntity.class
            && blockEntityClass != LargeWaterWheelBlockEntity.class)
            return blockEntity instanceof WaterWheelBlockEntity
                ? Eligibility.UNSUPPORTED_SUBCLASS : Eligibility.NOT_WATER_WHEEL;
        // Checks run in a fixed order, and the first failing one is the reported reason.
        if (!settings.enabled()) return Eligibility.CONFIG_DISABLED;
        if (!shaderPackActive) return Eligibility.SHADER_INACTIVE;
        if (BackendManager.isBackendOn()) return Eligibility.BACKEND_ACTIVE;
        if (KineticDebugger.isActive()) return Eligibility.DEBUGGER_ACTIVE;
        if (!KineticVboRenderStatePolicy.isRenderable(blockEntity))
            return Eligibility.INVALID_ENTITY;
        if (!(buffer instanceof KineticMachineVboSource)) return Eligibility.WRONG_BUFFER;
        if (!(consumer instanceof BufferBuilder)) return Eligibility.WRONG_CONSUMER;
        Matrix4f instancePose = pose.last().pose();
        PoseStack.Pose local = buffer.getTransforms().last();
        if (!KineticVboPolicy.supportsInstancePose(instancePose)) return Eligibility.NON_RIGID_POSE;
        // The buffer's own transform must be identity. Only the instance pose varies per draw.
        if (!isIdentityTransform(local.pose(), local.normal())) return Eligibility.NON_IDENTITY_LOCAL;
        return Eligibility.ELIGIBLE;
    }

    /**
     * Mirrors eligibility() for the shadow pass. It also requires the cache not to be disabled,
     * and checks level, removal and virtual state directly.
     */
    private static boolean canOmitWaterWheelShadow(
        KineticBlockEntity blockEntity,
        StellarClientConfig.WaterWheelVboSettings settings
    ) {
        Class<?> blockEntityClass = blockEntity.getClass();
        return (blockEntityClass == WaterWheelBlockEntity.class
            || blockEntityClass == LargeWaterWheelBlockEntity.class)
            && settings.enabled()
            && shaderPackActive
            && !BackendManager.isBackendOn()
            && !KineticDebugger.isActive()
            && !disabledUntilReload
            && blockEntity.hasLevel()
            && !blockEntity.isRemoved()
            && !blockEntity.isVirtual();
    }

    private static void refreshShaderPackGeneration() {
        // Queries Iris at most once per frame.
        if (lastShaderPackCheckFrame == frame) return;
        lastShaderPackCheckFrame = frame;
        String currentPack = Iris.getCurrentPackName();
        // The first observation only records the pack name. Any later change drops all entries and
        // queued draws and re-enables the cache.
        if (shaderPackKnown && !Objects.equals(shaderPackName, currentPack)) {
            logStatistics();
            resetDiagnostics();
            generation++;
            discardQueuedDraws();
            clearEntries();
            ShaftRenderOptimization.onResourceReload();
            ShaftInstancingShaderManager.onResourceReload();
            disabledUntilReload = false;
            failureLogged = false;
        }
        shaderPackName = currentPack;
        shaderPackKnown = true;
    }

    private static KineticIrisVboBuilder.RenderedIds currentRenderedIds() {
        CapturedRenderingState state = CapturedRenderingState.INSTANCE;
        return new KineticIrisVboBuilder.RenderedIds(state.getCurrentRenderedEntity(),
            state.getCurrentRenderedBlockEntity(), state.getCurrentRenderedItem());
    }

    private static DrawQueue cachedQueue(PersistentKineticBufferContextAccess access) {
        Object cached = access.stellar$getPersistentKineticQueue();
        return cached instanceof DrawQueue queue ? queue : null;
    }

    private static DrawQueue queueFor(PersistentKineticBufferContextAccess context) {
        DrawQueue cached = cachedQueue(context);
        // A queue detached by an earlier flush or discard is never reused as-is. It is reattached
        // or replaced.
        if (cached == null || !cached.attached) {
            cached = queueFor(context.stellar$getPersistentKineticOwner(),
                context.stellar$getPersistentKineticRenderType(),
                cached);
            context.stellar$setPersistentKineticQueue(cached);
        }
        return cached;
    }

    private static DrawQueue queueFor(Object owner, RenderType renderType, DrawQueue cached) {
        if (cached != null && cached.attached) return cached;

        // Owners are matched by identity, not equals().
        LinkedHashMap<RenderType, DrawQueue> byRenderType =
            QUEUED_DRAWS.computeIfAbsent(owner, ignored -> new LinkedHashMap<>());
        // A detached cached queue is reattached only if it is empty, not mid-flush, and its
        // render-type slot is free. Otherwise the queue already registered for that owner and
        // render type is used, or a new one is created.
        if (cached != null && cached.isEmpty()
            && !FLUSHING_DRAWS.containsKey(cached)
            && !byRenderType.containsKey(renderType)) {
            cached.attach();
            byRenderType.put(renderType, cached);
            return cached;
        }

        return byRenderType.computeIfAbsent(renderType, ignored -> new DrawQueue());
    }

    private static boolean queueAndReset(
        SuperByteBuffer buffer,
        PersistentKineticBufferContextAccess context,
        PoseStack pose,
        Direction.Axis axis,
        float exactAngle,
        int instanceColor,
        CacheEntry entry
    ) {
        return queueAndReset(buffer, queueFor(context), exactInstancePose(
                pose, axis, exactAngle), instanceColor, entry, false, 0);
    }
}
