package org.quatelor.stellarcreateoptimization.client.waterwheel;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Objects;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.client.render.ShaderUniforms;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderManager;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.BufferBuilderFormatAccessor;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.VertexBufferShaftAccessor;

public final class PersistentKineticVboCache {
    /**
     * Access order is on, so every CACHE.get moves the entry to the newest end and iteration runs
     * from least to most recently used.
     */
    private static final LinkedHashMap<CacheKey, CacheEntry> CACHE = new LinkedHashMap<>(128, 0.75F, true);
    private static final CacheStats STATS = new CacheStats();
    private static final ShaftMetrics SHAFT_METRICS = new ShaftMetrics();
    private static final Matrix4f INSTANCE_POSE_SCRATCH = new Matrix4f();
    /**
     * Part of every CacheKey, so entries built under an older generation can no longer be found by
     * lookup.
     */
    private static long generation = 1;
    private static boolean disabledUntilReload;
    private static BuildSession activeBuild;
    private static int shaftInstanceBufferId;
    private static FloatBuffer shaftInstanceData;

    public interface RigidInstanceBatch {
        VertexBuffer mesh();

        int instanceCount();

        void copyInstancesTo(FloatBuffer target);

        void markDrawn();
    }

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

    private enum LightVariantObservation {
        NEW,
        KNOWN,
        UNTRACKED
    }

    /**
     * Restores the session that was active when the scope opened. A second close does nothing, so
     * nested or repeated closes cannot clobber a later session.
     */
    public static final class BuildScope implements AutoCloseable {
        private final BuildSession previous;
        private boolean closed;

        private BuildScope(BuildSession previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            activeBuild = previous;
        }
    }

    private record BuildSession(
            KineticBlockEntity blockEntity,
            SuperByteBuffer buffer,
            VertexConsumer consumer,
            PoseStack inputPose,
            Object contextOwner,
            RenderType contextRenderType,
            DrawQueue contextQueue,
            CacheKey key,
            Direction.Axis axis,
            float exactAngle,
            int packedLight,
            int instanceColor,
            boolean shadowPass,
            KineticIrisVboBuilder.Layout layout,
            KineticIrisVboBuilder.RenderedIds renderedIds,
            StellarClientConfig.WaterWheelVboSettings settings
    ) {
    }

    // Light instances: three pose vec4s followed by a vec2, 56 bytes per instance.
    private static void bindLightInstanceAttributes(long offset) {
        // The instance buffer must be bound while the pointers are set, because each pointer
        // records the buffer bound at that moment.
        GlStateManager._glBindBuffer(34962, shaftInstanceBufferId);
        bindShaftInstanceAttribute(11, offset, 56);
        bindShaftInstanceAttribute(12, offset + 16L, 56);
        bindShaftInstanceAttribute(13, offset + 32L, 56);
        bindInstanceAttribute(15, 2, offset + 48L, 56);
    }

    private static void bindShaftInstanceAttribute(int location, long offset, int stride) {
        bindInstanceAttribute(location, 4, offset, stride);
    }

    private static void bindInstanceAttribute(int location, int size, long offset, int stride) {
        GL20C.glEnableVertexAttribArray(location);
        GL20C.glVertexAttribPointer(location, size, 5126, false, stride, offset);
        // A divisor of 1 makes the attribute advance once per instance instead of once per vertex.
        GL33C.glVertexAttribDivisor(location, 1);
    }

    private static void clearShaftInstanceAttributes() {
        clearShaftInstanceAttribute(11);
        clearShaftInstanceAttribute(12);
        clearShaftInstanceAttribute(13);
    }

    private static void clearColoredInstanceAttributes() {
        clearShaftInstanceAttributes();
        clearShaftInstanceAttribute(14);
    }

    private static void clearLightInstanceAttributes() {
        clearShaftInstanceAttributes();
        clearShaftInstanceAttribute(15);
    }

    private static void clearShaftInstanceAttribute(int location) {
        // The divisor is reset before disabling so a later non-instanced draw that reuses this
        // location does not step it per instance.
        GL33C.glVertexAttribDivisor(location, 0);
        GL20C.glDisableVertexAttribArray(location);
    }

    /**
     * Plain draws are checked before packed draws. The returned matrix is the shared scratch, so
     * the next call overwrites it; it is null when both maps hold only closed entries or empty
     * buckets.
     */
    private static Matrix4f firstQueuedPose(DrawQueue queue) {
        Matrix4f pose = firstQueuedPose(queue.drawsByEntry);
        return pose != null ? pose : firstQueuedPose(queue.packedDrawsByEntry);
    }

    private static Matrix4f firstQueuedPose(LinkedHashMap<CacheEntry, PackedInstanceBucket> draws) {
        for (var group : draws.entrySet()) {
            if (group.getKey().closed || group.getValue().instanceCount == 0) continue;
            group.getValue().firstPose(INSTANCE_POSE_SCRATCH);
            return INSTANCE_POSE_SCRATCH;
        }
        return null;
    }

    public static void drawRigidInstanceBatches(
            ShaderInstance shader,
            Iterable<? extends RigidInstanceBatch> batches,
            int instanceVec4s
    ) throws Throwable {
        // Each instance is 3 to 5 vec4s in locations 11 upward. For example, 4 vec4s gives 16
        // floats, a 64-byte stride and locations 11 to 14.
        if (instanceVec4s < 3 || instanceVec4s > 5 || shader.MODEL_VIEW_MATRIX == null) {
            throw new IllegalArgumentException("Unsupported external instance ABI");
        }
        int strideFloats = instanceVec4s * 4;
        int instances = 0;
        // The batches are iterated three times: to count, to copy and to draw. They must yield the
        // same batches, counts and order each time, or draw offsets stop matching the copied data.
        for (var batch : batches) instances = Math.addExact(instances, batch.instanceCount());
        if (instances == 0) return;
        // Exact arithmetic throws on overflow instead of wrapping to a small size and
        // under-allocating the buffer.
        if (!ensureShaftInstanceCapacity(Math.multiplyExact(instances, strideFloats))) return;
        shaftInstanceData.clear();
        for (var batch : batches) batch.copyInstancesTo(shaftInstanceData);
        shaftInstanceData.flip();
        // Every early return happens before any GL state is read or changed, so nothing needs
        // restoring.
        if (!uploadShaftInstanceData()) return;
        // Save the GL state that is restored after drawing.
        int previousProgram = GL11C.glGetInteger(35725);
        int previousVao = GL11C.glGetInteger(34229);
        int previousArrayBuffer = GL11C.glGetInteger(34964);
        int previousActiveTexture = GL11C.glGetInteger(34016);
        int previousDrawFramebuffer = GL11C.glGetInteger(36006);
        int previousReadFramebuffer = GL11C.glGetInteger(36010);
        Throwable failure = null;
        try {
            Matrix4f modelView = RenderSystem.getModelViewMatrix();
            configureShader(shader, modelView, RenderSystem.getProjectionMatrix());
            // The scratch matrices are fresh per call, so nothing is shared with uploadModelView's
            // cached normal matrix.
            prepareAuxiliaryMatrices(
                    shader.getUniform("ModelViewMatInverse"), shader.getUniform("NormalMat"),
                    modelView, new Matrix4f(), new Matrix3f()
            );
            shader.apply();
            long offset = 0L;
            int stride = strideFloats * 4;
            for (var batch : batches) {
                int count = batch.instanceCount();
                // Empty batches copied nothing, so skipping them keeps the offset aligned with the
                // uploaded data.
                if (count == 0) continue;
                batch.mesh().bind();
                try {
                    GlStateManager._glBindBuffer(34962, shaftInstanceBufferId);
                    for (int index = 0; index < instanceVec4s; index++) {
                        // Each vec4 sits 16 bytes after the previous one within the instance
                        // record.
                        bindShaftInstanceAttribute(11 + index, offset + index * 16L, stride);
                    }
                    var accessor = (VertexBufferShaftAccessor) batch.mesh();
                    GL31C.glDrawElementsInstanced(
                            accessor.stellar$getMode().asGLMode,
                            accessor.stellar$getIndexCount(),
                            accessor.stellar$getIndexType().asGLType,
                            0L, count
                    );
                    // Marked only after its draw call returns, so a failed draw leaves the batch
                    // unmarked.
                    batch.markDrawn();
                    // For example, with a 64-byte stride, batches of 10 and 5 instances start at
                    // offsets 0 and 640.
                    offset += (long) count * stride;
                } finally {
                    for (int index = 0; index < instanceVec4s; index++) {
                        clearShaftInstanceAttribute(11 + index);
                    }
                }
            }
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            // Each cleanup step runs even if drawing failed. The first failure is rethrown and
            // later ones are attached as suppressed.
            try {
                shader.clear();
            } catch (Throwable throwable) {
                failure = mergeFailure(failure, throwable);
            }
            try {
                GlStateManager._glBindFramebuffer(36009, previousDrawFramebuffer);
                GlStateManager._glBindFramebuffer(36008, previousReadFramebuffer);
                ProgramManager.glUseProgram(previousProgram);
                GlStateManager._activeTexture(previousActiveTexture);
                GlStateManager._glBindVertexArray(previousVao);
                GlStateManager._glBindBuffer(34962, previousArrayBuffer);
                // Other GL state was changed directly, so the uploader's record of what is bound
                // is dropped.
                BufferUploader.invalidate();
            } catch (Throwable throwable) {
                failure = mergeFailure(failure, throwable);
            }
        }
        if (failure != null) throw failure;
    }

    private static void configureShader(
            ShaderInstance shader, Matrix4f modelView, Matrix4f projection
    ) {
        ShaderUniforms.configure(shader, modelView, projection);
    }

    /**
     * Values are only set here, not uploaded; the caller's later shader.apply() is what sends
     * them. A null uniform is skipped.
     */
    private static void prepareAuxiliaryMatrices(
            Uniform inverseModelView,
            Uniform normalMatrix,
            Matrix4f modelView,
            Matrix4f inverseScratch,
            Matrix3f normalScratch
    ) {
        if (inverseModelView != null) {
            inverseScratch.set(modelView).invert();
            inverseModelView.set(inverseScratch);
        }
        if (normalMatrix != null) {
            // The normal matrix is the inverse-transpose of the upper-left 3x3 of the model-view.
            normalScratch.set(modelView).invert().transpose();
            normalMatrix.set(normalScratch);
        }
    }

    /**
     * Unlike prepareAuxiliaryMatrices, each uniform is uploaded immediately.
     */
    private static void uploadModelView(
            ShaderInstance shader,
            Uniform inverseModelView,
            Uniform normalMatrix,
            Matrix4f modelView,
            Matrix4f inverseScratch,
            Matrix3f normalScratch,
            Matrix3f normalCandidate
    ) {
        Uniform exactModelView = Objects.requireNonNull(shader.MODEL_VIEW_MATRIX, "Iris shader has no ModelViewMat uniform");
        exactModelView.set(modelView);
        exactModelView.upload();
        STATS.modelViewUploads++;
        if (inverseModelView != null) {
            inverseScratch.set(modelView).invert();
            inverseModelView.set(inverseScratch);
            inverseModelView.upload();
            STATS.inverseMatrixUploads++;
        }
        if (normalMatrix != null) {
            normalCandidate.set(modelView).invert().transpose();
            // normalScratch holds the last uploaded normal matrix. It must outlive calls for the
            // skip to work, and an exact match means the GPU already has this value.
            if (sameMatrix(normalScratch, normalCandidate)) {
                STATS.normalMatrixUploadSkips++;
                return;
            }
            normalScratch.set(normalCandidate);
            normalMatrix.set(normalScratch);
            normalMatrix.upload();
            STATS.normalMatrixUploads++;
        }
    }

    /**
     * Exact float comparison, so any tiny difference causes an upload.
     */
    private static boolean sameMatrix(Matrix3f left, Matrix3f right) {
        return left.m00() == right.m00()
                && left.m01() == right.m01()
                && left.m02() == right.m02()
                && left.m10() == right.m10()
                && left.m11() == right.m11()
                && left.m12() == right.m12()
                && left.m20() == right.m20()
                && left.m21() == right.m21()
                && left.m22() == right.m22();
    }

    /**
     * Draws each queued instance as its own draw call. A failure disables the cache until reload
     * and is then rethrown.
     */
    private static void drawQueuedIndividually(
            DrawQueue queue,
            ShaderInstance shader,
            Matrix4f baseModelView,
            Matrix4f projection
    ) throws Throwable {
        Throwable failure = null;
        try {
            var scratchModelView = new Matrix4f();
            drawPackedWithDefaultShader(queue.drawsByEntry, shader, baseModelView, projection, scratchModelView);
            drawPackedWithDefaultShader(queue.packedDrawsByEntry, shader, baseModelView, projection, scratchModelView);
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            try {
                VertexBuffer.unbind();
            } catch (Throwable throwable) {
                failure = mergeFailure(failure, throwable);
            }
        }
        if (failure != null) {
            disableUntilReload("cached kinetic VBO compatibility draw failed", failure);
            throw failure;
        }
    }

    private static void drawPackedWithDefaultShader(
            LinkedHashMap<CacheEntry, PackedInstanceBucket> draws,
            ShaderInstance shader,
            Matrix4f baseModelView,
            Matrix4f projection,
            Matrix4f scratchModelView
    ) throws Throwable {
        var iterator = draws.entrySet().iterator();
        while (iterator.hasNext()) {
            var group = iterator.next();
            var entry = group.getKey();
            var instances = group.getValue();
            // Queued entries were accepted while open, so a closed one here means its buffer is
            // gone and cannot be drawn.
            if (entry.closed) {
                throw new IllegalStateException("Accepted cached kinetic VBO closed before compatibility draw");
            }
            entry.vertexBuffer.bind();
            var mode = ((VertexBufferShaftAccessor) entry.vertexBuffer).stellar$getMode();
            while (instances.instanceCount != 0) {
                instances.firstPose(INSTANCE_POSE_SCRATCH);
                boolean shaderPrepared = false;
                Throwable drawFailure = null;
                try {
                    // Each instance's model-view is the base model-view multiplied by that
                    // instance's pose.
                    scratchModelView.set(baseModelView).mul(INSTANCE_POSE_SCRATCH);
                    shader.setDefaultUniforms(mode, scratchModelView, projection, Minecraft.getInstance().getWindow());
                    shaderPrepared = true;
                    shader.apply();
                    entry.vertexBuffer.draw();
                    // Consumed only after a successful draw, so on failure the instance stays
                    // queued and the bucket stays in the map.
                    instances.consumeFirst();
                    STATS.vboDrawCalls++;
                    if (entry.deployer) STATS.deployerPass(entry.shadowPass).draws++;
                    if (entry.shaft) SHAFT_METRICS.recordDraw(entry.shadowPass);
                } catch (Throwable throwable) {
                    drawFailure = throwable;
                } finally {
                    // Clearing is only paired with a successful setDefaultUniforms call.
                    if (shaderPrepared) {
                        try {
                            shader.clear();
                        } catch (Throwable throwable) {
                            drawFailure = mergeFailure(drawFailure, throwable);
                        }
                    }
                }
                if (drawFailure != null) {
                    throw drawFailure;
                }
            }
            // Removal goes through the iterator to avoid a concurrent modification while iterating
            // the map.
            iterator.remove();
            instances.recycle();
        }
    }

    private static Throwable mergeFailure(Throwable current, Throwable next) {
        if (current == null) return next;
        // addSuppressed rejects self-suppression, so the same throwable is never attached to
        // itself.
        if (current != next) current.addSuppressed(next);
        return current;
    }

    /**
     * Saves the active session in the scope and clears it, so work inside the scope starts with no
     * session.
     */
    public static BuildScope openBuildScope() {
        var scope = new BuildScope(activeBuild);
        activeBuild = null;
        return scope;
    }

    /**
     * Returns true only when nothing more needs rendering. Otherwise it returns false, and on a
     * cache miss it leaves activeBuild describing the pending build.
     */
    public static boolean renderOrBeginBuild(
            KineticBlockEntity blockEntity,
            SuperByteBuffer buffer,
            PoseStack inputPose,
            VertexConsumer consumer,
            int packedLight
    ) {
        // Cleared first so a session from an earlier call never carries over into this one.
        activeBuild = null;
        var settings = StellarClientConfig.waterWheelVbo();
        boolean shadowPass = BeltGeometryRenderBatch.isShadowPass();
        // This early skip returns before the request counter below, so it counts the request
        // itself.
        if (shadowPass && !settings.renderShadows() && canOmitWaterWheelShadow(blockEntity, settings)) {
            STATS.waterWheelRequests++;
            STATS.shadowSkips++;
            return true;
        }
        var eligibility = eligibility(blockEntity, buffer, inputPose, consumer, settings);
        // Non-wheels return before any counter changes, so the stats cover water wheels only.
        if (eligibility == Eligibility.NOT_WATER_WHEEL) return false;
        STATS.waterWheelRequests++;
        if (eligibility != Eligibility.ELIGIBLE) {
            STATS.recordIneligible(eligibility);
            return false;
        }
        int instanceColor = KineticVboRenderStatePolicy.kineticColor(blockEntity);
        // A value other than -1 in the main pass needs the colored shader variant; if that cannot
        // be prepared, normal rendering is used.
        if (!shadowPass && instanceColor != -1 && !ShaftInstancingShaderManager.prepareColoredMainVariant()) {
            STATS.colorShaderFallbacks++;
            return false;
        }
        // Runs before the key is built so the key carries the current generation.
        refreshShaderPackGeneration();
        if (disabledUntilReload) {
            STATS.cacheDisabled++;
            return false;
        }
        if (shadowPass && !settings.renderShadows()) {
            STATS.shadowSkips++;
            return true;
        }

        var builder = (BufferBuilder) consumer;
        var context = currentBufferContext(consumer);
        if (context == null) {
            STATS.missingBufferContext++;
            return false;
        }
        var layout = KineticIrisVboBuilder.Layout.from(((BufferBuilderFormatAccessor) builder).stellar$getFormat());
        if (layout == null) {
            STATS.unsupportedLayout++;
            return false;
        }
        var blockState = blockEntity.getBlockState();
        if (!(blockState.getBlock() instanceof IRotate rotate)) {
            STATS.invalidRotationBlock++;
            return false;
        }
        var axis = rotate.getRotationAxis(blockState);
        float exactAngle = KineticBlockEntityRenderer.getAngleForBe(blockEntity, blockEntity.getBlockPos(), axis);
        var wheel = (WaterWheelBlockEntity) blockEntity;
        var rendered = currentRenderedIds();
        // Shadow geometry does not depend on light, so all shadow draws share one key.
        int renderedLight = shadowPass ? 0 : packedLight;
        var key = new CacheKey(
                buffer, blockState, wheel.material, renderedLight, shadowPass,
                false, layout, rendered, generation
        );
        // Trimming comes before the lookup so the entry returned by get is not evicted by this
        // call's trim.
        trimToBudget(settings.maxCacheBytes());
        var entry = CACHE.get(key);
        // A closed entry still in the map is treated as a miss and rebuilt.
        if (entry != null && !entry.closed) {
            STATS.cacheHits++;
            return queueAndReset(buffer, context, inputPose, axis, exactAngle, instanceColor, entry);
        }
        // Uses the real packedLight, not renderedLight, so shadow misses still report the light
        // they arrived with.
        var lightObservation = observePackedLightVariant(key, packedLight);
        STATS.cacheMisses++;
        if (lightObservation == LightVariantObservation.NEW) {
            STATS.cacheMissNewLight++;
        } else if (lightObservation == LightVariantObservation.KNOWN) {
            STATS.cacheMissKnownLight++;
        } else {
            STATS.cacheMissUntrackedLight++;
        }
        // The owner, render type and queue are captured now, so the build is tied to the buffer
        // context current at the miss.
        activeBuild = new BuildSession(
                blockEntity,
                buffer,
                consumer,
                inputPose,
                context.stellar$getPersistentKineticOwner(),
                context.stellar$getPersistentKineticRenderType(),
                cachedQueue(context),
                key,
                axis,
                exactAngle,
                packedLight,
                instanceColor,
                shadowPass,
                layout,
                rendered,
                settings
        );
        return false;
    }

}
