package org.quatelor.stellarcreateoptimization.client.waterwheel;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;
import com.simibubi.create.content.kinetics.KineticDebugger;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.backend.BackendManager;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.client.mechanicalarm.MechanicalArmExtendedVertexScope;
import org.quatelor.stellarcreateoptimization.client.pump.MechanicalPumpRenderOptimization;
import org.quatelor.stellarcreateoptimization.client.render.RenderResourceBudget;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderManager;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftRenderOptimization;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.BufferBuilderFormatAccessor;

public final class PersistentKineticVboCache {
    private static final Matrix4f IDENTITY_POSE = new Matrix4f();
    private static final Matrix3f IDENTITY_NORMAL = new Matrix3f();
    /**
     * Access order is on, so every get or put moves that entry to the end and iteration runs from
     * least to most recently used.
     */
    private static final LinkedHashMap<CacheKey, CacheEntry> CACHE = new LinkedHashMap<>(128, 0.75F, true);
    // Chain wheels sharing one template mesh reuse the first buffer seen as their cache model.
    private static final IdentityHashMap<TemplateMesh, SuperByteBuffer> CHAIN_WHEEL_MODEL_KEYS = new IdentityHashMap<>();
    private static final CacheStats STATS = new CacheStats();
    private static final ShaftMetrics SHAFT_METRICS = new ShaftMetrics();
    /**
     * Shared scratch matrix, overwritten on every call, so the pose it holds is only valid until
     * the next render call.
     */
    private static final Matrix4f INSTANCE_POSE_SCRATCH = new Matrix4f();
    /**
     * Generation is part of every CacheKey, so entries keyed under an older generation can never
     * match again.
     */
    private static long generation = 1L;
    private static long cachedBytes;
    private static long uploadNanosThisFrame;
    private static boolean shaderPackActive;
    private static boolean disabledUntilReload;

    /**
     * Used only to split cache misses into separate counters; it does not change what gets built.
     */
    private enum LightVariantObservation {
        NEW,
        KNOWN,
        UNTRACKED
    }

    /**
     * Holds the same template, identity pose, layout, light and ids that the cached mesh was built
     * from.
     */
    private record ColoredReplayMesh(TemplateMesh template, Matrix4f localPose, Matrix3f localNormal,
            KineticIrisVboBuilder.Layout layout, int packedLight, KineticIrisVboBuilder.RenderedIds renderedIds) {}

    private record InstanceLightReplayMesh(TemplateMesh template, Matrix4f localPose, Matrix3f localNormal,
            KineticIrisVboBuilder.Layout layout, KineticIrisVboBuilder.RenderedIds renderedIds) {}

    /**
     * Deployers and saws are never skipped here. Pumps delegate to their own policy. Drills are
     * skipped only in the shadow pass, and only when their VBO is on and shader shadows are off.
     */
    public static boolean shouldSkipKineticMachineRender(KineticBlockEntity blockEntity) {
        if (KineticVboPolicy.isStockDeployer(blockEntity) || KineticVboPolicy.isStockSaw(blockEntity)) {
            return false;
        }

        if (MechanicalPumpRenderOptimization.isStockPump(blockEntity)) {
            return MechanicalPumpRenderOptimization.shouldSkipShaderShadow(blockEntity);
        }

        if (KineticVboPolicy.isStockDrill(blockEntity)) {
            var settings = StellarClientConfig.drill();
            return settings.persistentVboEnabled()
                    && BeltGeometryRenderBatch.isShadowPass()
                    && !settings.renderShaderShadows();
        }

        var settings = StellarClientConfig.kineticMachineVbo();
        return isSupportedKineticMachine(blockEntity)
                && settings.enabled()
                && BeltGeometryRenderBatch.isShadowPass()
                && !settings.renderShadows();
    }

    public static boolean renderKineticMachine(
            KineticBlockEntity blockEntity,
            SuperByteBuffer buffer,
            PoseStack inputPose,
            VertexConsumer consumer
    ) {
        return renderKineticMachine(blockEntity, buffer, inputPose, consumer, false, false);
    }

    public static boolean renderSawBlade(
            SawBlockEntity blockEntity,
            SuperByteBuffer buffer,
            PoseStack inputPose,
            VertexConsumer consumer
    ) {
        if (blockEntity == null || !KineticVboPolicy.isStockSaw(blockEntity)) {
            return false;
        }

        return renderKineticMachine(blockEntity, buffer, inputPose, consumer, false, true);
    }

    public static boolean renderChainConveyorWheel(
            ChainConveyorBlockEntity blockEntity,
            SuperByteBuffer buffer,
            PoseStack inputPose,
            VertexConsumer consumer
    ) {
        // The exact class check excludes subclasses, which may render differently.
        if (blockEntity == null || blockEntity.getClass() != ChainConveyorBlockEntity.class) {
            return false;
        }

        return renderKineticMachine(blockEntity, buffer, inputPose, consumer, true, false);
    }

    public static boolean renderSpoutPart(
            SpoutBlockEntity blockEntity,
            SuperByteBuffer buffer,
            PoseStack inputPose,
            VertexConsumer consumer
    ) {
        if (blockEntity == null || blockEntity.getClass() != SpoutBlockEntity.class) {
            return false;
        }

        return renderKineticMachine(blockEntity, buffer, inputPose, consumer, false, false);
    }

    /**
     * Returns true once the buffer has been handled here, either queued from the cache or dropped
     * in the shadow pass. It returns false, leaving the buffer untouched, so the caller renders it
     * the usual way.
     */
    private static boolean renderKineticMachine(
            SmartBlockEntity blockEntity,
            SuperByteBuffer buffer,
            PoseStack inputPose,
            VertexConsumer consumer,
            boolean chainWheel,
            boolean sawBlade
    ) {
        KineticBlockEntity kineticBlockEntity = blockEntity instanceof KineticBlockEntity kinetic ? kinetic : null;
        boolean spout = blockEntity.getClass() == SpoutBlockEntity.class;
        boolean shaft = kineticBlockEntity != null && ShaftRenderOptimization.isShaft(kineticBlockEntity);
        boolean stockCogwheel = kineticBlockEntity != null && KineticVboPolicy.isStockCogwheel(kineticBlockEntity);
        boolean mechanicalArmCog = kineticBlockEntity != null && MechanicalArmExtendedVertexScope.isCogActive(kineticBlockEntity);
        boolean mechanicalArmPart = kineticBlockEntity != null && MechanicalArmExtendedVertexScope.isPartActive(kineticBlockEntity);
        boolean mechanicalArmRigid = mechanicalArmCog || mechanicalArmPart;
        boolean stockDeployer = kineticBlockEntity != null && KineticVboPolicy.isStockDeployer(kineticBlockEntity);
        boolean stockDrill = kineticBlockEntity != null && KineticVboPolicy.isStockDrill(kineticBlockEntity);
        boolean stockSaw = kineticBlockEntity != null && KineticVboPolicy.isStockSaw(kineticBlockEntity);
        boolean rigidMachineInstance = spout
                || stockCogwheel
                || chainWheel
                || mechanicalArmRigid
                || KineticVboPolicy.usesRigidMachineInstancing(blockEntity.getClass());
        // Unsupported kinds return before any counter moves, so the request stats only cover
        // candidates.
        if (!spout
                && !stockCogwheel
                && !chainWheel
                && !mechanicalArmRigid
                && !shaft
                && (kineticBlockEntity == null || !isSupportedKineticMachine(kineticBlockEntity))) {
            return false;
        }

        boolean shadowPass = BeltGeometryRenderBatch.isShadowPass();
        if (shaft) {
            STATS.shaftRequests++;
            SHAFT_METRICS.recordRequest(shadowPass);
        } else {
            STATS.kineticMachineRequests++;
        }
        DeployerPassStats deployerStats = stockDeployer ? STATS.deployerPass(shadowPass) : null;
        if (deployerStats != null) {
            deployerStats.requests++;
        }
        // Saws always fall back in the shadow pass, even though the request was already counted.
        if (stockSaw && shadowPass) {
            return false;
        }

        var machineSettings = StellarClientConfig.kineticMachineVbo();
        var pumpSettings = StellarClientConfig.mechanicalPump();
        var drillSettings = StellarClientConfig.drill();
        boolean stockPump = MechanicalPumpRenderOptimization.isStockPump(blockEntity);
        // The first matching kind picks the enable flag, so this order sets precedence when an
        // entity matches more than one kind.
        boolean enabled = spout
                ? StellarClientConfig.spoutPersistentVboEnabled()
                : chainWheel
                ? StellarClientConfig.chainConveyorRender().persistentWheelVbo()
                : stockSaw
                ? StellarClientConfig.sawPersistentVboEnabled()
                : shaft
                ? StellarClientConfig.shaft().persistentVboEnabled()
                : stockPump
                ? pumpSettings.persistentVboEnabled()
                : stockDrill
                ? drillSettings.persistentVboEnabled()
                : machineSettings.enabled();
        if (!enabled) {
            STATS.configDisabled++;
            return false;
        }
        if (!shaderPackActive) {
            STATS.shaderInactive++;
            return false;
        }
        // With a backend on, only the saw-blade call for a stock saw continues; everything else
        // falls back.
        if (BackendManager.isBackendOn() && (!sawBlade || !stockSaw)) {
            STATS.backendActive++;
            return false;
        }
        if (KineticDebugger.isActive()) {
            STATS.debuggerActive++;
            return false;
        }
        if (!KineticVboRenderStatePolicy.isRenderable(blockEntity)) {
            STATS.invalidEntity++;
            return false;
        }

        // Deployers, spouts and saws whose level is not the client's current level fall back.
        if ((stockDeployer || spout || stockSaw) && blockEntity.getLevel() != Minecraft.getInstance().level) {
            STATS.invalidEntity++;
            return false;
        }

        if (!(buffer instanceof KineticMachineVboSource vboSource)) {
            STATS.wrongBuffer++;
            return false;
        }

        boolean cacheableAttributes = chainWheel
                ? vboSource.stellar$kineticMachineHasCacheableDefaultOverlayAttributes()
                : vboSource.stellar$kineticMachineHasCacheableAttributes();
        if (!cacheableAttributes) {
            STATS.dynamicAttributeFallbacks++;
            return false;
        }
        int instanceColor = vboSource.stellar$kineticMachineColor();
        // Spouts are only cached with the default color (-1).
        if (spout && instanceColor != -1) {
            STATS.dynamicAttributeFallbacks++;
            return false;
        }
        // Colored instances in the main pass need the colored shader variant. In the shadow pass
        // the color is ignored.
        if (!shadowPass
                && instanceColor != -1
                && !ShaftInstancingShaderManager.prepareColoredMainVariant()) {
            STATS.colorShaderFallbacks++;
            return false;
        }

        if (!(consumer instanceof BufferBuilder builder)) {
            STATS.wrongConsumer++;
            return false;
        }

        // The cached mesh is built at identity, so the full transform is applied per instance: the
        // input pose times the buffer's own transforms.
        Matrix4f instancePose = INSTANCE_POSE_SCRATCH
                .set(inputPose.last().pose())
                .mul(buffer.getTransforms().last().pose());
        boolean compactInstance = spout
                || stockCogwheel
                || chainWheel
                || mechanicalArmRigid
                || stockDrill
                || stockDeployer
                || stockSaw;
        boolean supportedPose = compactInstance
                ? KineticVboPolicy.supportsRigidInstancePose(instancePose)
                : KineticVboPolicy.supportsInstancePose(instancePose);
        if (!supportedPose) {
            STATS.nonRigidPose++;
            return false;
        }

        // Runs before the key is built below, so the key carries the current generation.
        refreshShaderPackGeneration();
        if (disabledUntilReload) {
            STATS.cacheDisabled++;
            return false;
        }

        boolean renderShadows = spout
                || stockCogwheel
                || chainWheel
                || mechanicalArmRigid
                || stockDeployer
                || (shaft
                ? StellarClientConfig.shaft().renderShaderShadows()
                : stockPump
                ? pumpSettings.renderShaderShadows()
                : stockDrill
                ? drillSettings.renderShaderShadows()
                : machineSettings.renderShadows());
        // The buffer is reset and true is returned, so the caller draws nothing for this shadow
        // pass.
        if (shadowPass && !renderShadows) {
            STATS.shadowSkips++;
            buffer.reset();
            return true;
        }

        PersistentKineticBufferContextAccess bufferContext = currentBufferContext(consumer);
        if (bufferContext == null) {
            STATS.missingBufferContext++;
            return false;
        }

        VertexFormat actualFormat = ((BufferBuilderFormatAccessor)builder).stellar$getFormat();
        KineticIrisVboBuilder.Layout layout = KineticIrisVboBuilder.Layout.from(actualFormat);
        // Rigid kinds accept only the TERRAIN layout. Other kinds accept any layout that
        // Layout.from recognises.
        if (layout == null
                || ((spout
                || stockCogwheel
                || chainWheel
                || mechanicalArmRigid
                || stockDeployer
                || stockSaw)
                && layout != KineticIrisVboBuilder.Layout.TERRAIN)) {
            STATS.unsupportedLayout++;
            return false;
        }

        boolean coloredInstance = !shadowPass && instanceColor != -1;
        // Non-colored rigid kinds need the rigid shader variant for this pass. Colored ones were
        // already checked for the colored variant above.
        if ((spout
                || stockCogwheel
                || chainWheel
                || mechanicalArmRigid
                || stockDrill
                || stockDeployer
                || stockSaw)
                && !coloredInstance
                && !ShaftInstancingShaderManager.prepareRigidVariant(shadowPass)
        ) {
            STATS.rigidShaderFallbacks++;
            return false;
        }

        int packedLight = vboSource.stellar$kineticMachinePackedLight();
        BlockState renderedState = blockEntity.getBlockState();
        // Instance light is used only for plain shafts in the main pass, with TERRAIN layout, the
        // default color and a rigid pose.
        boolean instanceLight = StellarClientConfig.shaftExperimentalInstanceLight()
                && shaft
                && AllBlocks.SHAFT.has(renderedState)
                && !shadowPass
                && layout == KineticIrisVboBuilder.Layout.TERRAIN
                && instanceColor == -1
                && KineticVboPolicy.supportsRigidInstancePose(instancePose)
                && ShaftInstancingShaderManager.prepareLightMainVariant();
        // Light is keyed as 0 in the shadow pass or with instance light, so one entry serves every
        // light level. Otherwise each packed light value gets its own entry; for example, two
        // shafts at different light levels build two meshes.
        int cachePackedLight = shadowPass || instanceLight ? 0 : packedLight;
        var capturedState = CapturedRenderingState.INSTANCE;
        int renderedEntity = capturedState.getCurrentRenderedEntity();
        int renderedBlockEntity = capturedState.getCurrentRenderedBlockEntity();
        int renderedItem = capturedState.getCurrentRenderedItem();

        // These kinds first try the direct per-entity lookup, which needs no CacheKey or template.
        if (spout || stockPump || stockCogwheel || stockSaw) {
            CacheEntry directEntry = directKineticMachineEntry(
                    blockEntity,
                    buffer,
                    renderedState,
                    cachePackedLight,
                    shadowPass,
                    instanceLight,
                    layout,
                    renderedEntity,
                    renderedBlockEntity,
                    renderedItem
            );
            if (directEntry != null) {
                STATS.cacheHits++;
                return queueAndReset(
                        buffer,
                        bufferContext,
                        instancePose,
                        instanceColor,
                        directEntry,
                        compactInstance,
                        packedLight
                );
            }
        }

        KineticIrisVboBuilder.RenderedIds renderedIds = new KineticIrisVboBuilder.RenderedIds(
                renderedEntity,
                renderedBlockEntity,
                renderedItem
        );
        TemplateMesh template = vboSource.stellar$kineticMachineTemplate();

        // Chain wheels sharing one template reuse a single key model. The first buffer seen for a
        // template stays its key for as long as the map holds it.
        SuperByteBuffer cacheModel = chainWheel
                ? CHAIN_WHEEL_MODEL_KEYS.computeIfAbsent(template, ignored -> buffer)
                : buffer;
        CacheKey key = new CacheKey(
                cacheModel,
                renderedState,
                null,
                cachePackedLight,
                shadowPass,
                instanceLight,
                layout,
                renderedIds,
                generation
        );

        var waterWheelSettings = StellarClientConfig.waterWheelVbo();
        // Trimming happens before lookup and insert, so a new build is measured against the space
        // left after eviction.
        trimToBudget(waterWheelSettings.maxCacheBytes());
        CacheEntry entry = cachedKineticMachineEntry(blockEntity, key);
        if (entry != null && !entry.closed) {
            STATS.cacheHits++;
            if (deployerStats != null) {
                deployerStats.hits++;
            }
            return queueAndReset(buffer, bufferContext, instancePose, instanceColor, entry, compactInstance, packedLight);
        }
        LightVariantObservation lightVariant = observePackedLightVariant(key, packedLight);
        STATS.cacheMisses++;
        if (lightVariant == LightVariantObservation.NEW) {
            STATS.cacheMissNewLight++;
        } else if (lightVariant == LightVariantObservation.KNOWN) {
            STATS.cacheMissKnownLight++;
        } else {
            STATS.cacheMissUntrackedLight++;
        }

        long sourceVertexBytes = KineticVboPolicy.vertexBytes(template.vertexCount(), layout.stride());
        // Vertex counts must be a multiple of 4 (whole quads): 24 passes, 26 falls back.
        if (sourceVertexBytes <= 0L || (template.vertexCount() & 3) != 0) {
            STATS.invalidGeometryFallbacks++;
            return false;
        }
        // A mesh larger than the whole cache budget could never be admitted, so it falls back
        // without evicting anything.
        if (sourceVertexBytes > waterWheelSettings.maxCacheBytes()) {
            STATS.tooLargeFallbacks++;
            return false;
        }
        // Once this frame's measured upload time reaches the limit, further misses fall back until
        // the counter is reset.
        if (uploadNanosThisFrame >= waterWheelSettings.maxUploadNanosPerFrame()) {
            STATS.timeBudgetFallbacks++;
            return false;
        }
        long expectedBuildScratch = buildScratchBytes(sourceVertexBytes);
        // The resource budget is checked before admitCacheBuild. tryBuild below can still refuse,
        // so both paths count as time-budget fallbacks.
        if (!RenderResourceBudget.canStartBuild(sourceVertexBytes, 0L, expectedBuildScratch)) {
            STATS.timeBudgetFallbacks++;
            return false;
        }
        if (!admitCacheBuild(sourceVertexBytes, waterWheelSettings.maxCacheBytes())) {
            STATS.cacheBudgetFallbacks++;
            return false;
        }
        var buildTicket = RenderResourceBudget.tryBuild(sourceVertexBytes, 0L, expectedBuildScratch);
        if (buildTicket == null) {
            STATS.timeBudgetFallbacks++;
            return false;
        }
        long uploadStarted = System.nanoTime();
        KineticIrisVboBuilder.PackedMesh packed = null;
        VertexBuffer vertexBuffer = null;
        CacheEntry uploadedEntry = null;
        boolean uploadMeasured = false;
        try {
            // The ticket is closed when this block exits. commit() below moves its reservation
            // onto the entry before that happens.
            try (buildTicket) {
                packed = instanceLight
                        ? KineticIrisVboBuilder.buildWithInstanceLight(
                        template,
                        IDENTITY_POSE,
                        IDENTITY_NORMAL,
                        layout,
                        renderedIds
                ) : KineticIrisVboBuilder.build(
                        template,
                        IDENTITY_POSE,
                        IDENTITY_NORMAL,
                        layout,
                        packedLight,
                        shadowPass,
                        renderedIds
                );
                long packedBytes = packed.bytes();
                vertexBuffer = KineticIrisVboBuilder.upload(packed);
                // The packed data is freed right after upload and set to null, so the catch block
                // cannot free it a second time.
                free(packed);
                packed = null;
                long uploadNanos = System.nanoTime() - uploadStarted;
                uploadNanosThisFrame += uploadNanos;
                // Marks this call's time as counted, so the catch block does not add it twice.
                uploadMeasured = true;

                STATS.uploadedBytes += packedBytes;
                if (shaft) {
                    SHAFT_METRICS.recordUpload(shadowPass, packedBytes, uploadNanos);
                }
                if (deployerStats != null) {
                    deployerStats.uploadedBytes += packedBytes;
                    deployerStats.uploadNanos += uploadNanos;
                }

                // If an entry for this key appeared while building, the new buffer is closed and
                // the existing entry is queued instead.
                CacheEntry existing = cachedKineticMachineEntry(blockEntity, key);
                if (existing != null && !existing.closed) {
                    close(vertexBuffer);
                    vertexBuffer = null;
                    return queueAndReset(buffer, bufferContext, instancePose, instanceColor, existing, compactInstance, packedLight);
                }

                // A colored replay is kept only for main-pass entries built with baked light.
                ColoredReplayMesh coloredReplay = shadowPass || instanceLight
                        ? null
                        : new ColoredReplayMesh(
                        template,
                        IDENTITY_POSE,
                        IDENTITY_NORMAL,
                        layout,
                        packedLight,
                        renderedIds
                );
                InstanceLightReplayMesh instanceLightReplay = instanceLight
                        ? new InstanceLightReplayMesh(template, IDENTITY_POSE, IDENTITY_NORMAL, layout, renderedIds)
                        : null;
                entry = new CacheEntry(
                        vertexBuffer, packedBytes, template.vertexCount(), shaft,
                        rigidMachineInstance, shadowPass, stockDeployer, instanceLight,
                        coloredReplay, instanceLightReplay, null
                );
                uploadedEntry = entry;
                // The entry now owns the buffer. The local is cleared so a failure closes the
                // entry once, not the buffer as well.
                vertexBuffer = null;

                entry.budget = buildTicket.commit();
                CACHE.put(key, entry);
                // Once the cache holds the entry, a later failure must not close it, so the entry
                // local is cleared.
                uploadedEntry = null;
                rememberKineticMachineEntry(blockEntity, key, entry);
                // The byte total is updated only after a successful put, so it tracks exactly what
                // the cache holds.
                cachedBytes += entry.bytes;
                STATS.cacheBuilds++;
                if (instanceLight) {
                    STATS.lightMeshBuilds++;
                    STATS.lightMeshVertices += template.vertexCount();
                    STATS.lightMeshUploadBytes += packedBytes;
                }
                if (deployerStats != null) {
                    deployerStats.builds++;
                }
                return queueAndReset(buffer, bufferContext, instancePose, instanceColor, entry, compactInstance, packedLight);
            }
        } catch (Throwable throwable) {
            STATS.buildFailures++;
            if (uploadedEntry != null) {
                close(uploadedEntry);
            }
            if (packed != null) {
                free(packed);
            }
            if (vertexBuffer != null) {
                close(vertexBuffer);
            }
            if (!uploadMeasured) {
                uploadNanosThisFrame += System.nanoTime() - uploadStarted;
            }
            disableUntilReload("kinetic machine Iris VBO creation, upload, or queue failed", throwable);
            return false;
        }
    }

}
