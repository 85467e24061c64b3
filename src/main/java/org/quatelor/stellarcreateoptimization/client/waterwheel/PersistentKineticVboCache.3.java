package org.quatelor.stellarcreateoptimization.client.waterwheel;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexBuffer;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.Objects;
import net.createmod.catnip.render.TemplateMesh;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.client.render.RenderResourceBudget;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderManager;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.VertexBufferShaftAccessor;

public final class PersistentKineticVboCache {
    private static final CacheStats STATS = new CacheStats();
    private static final ShaftMetrics SHAFT_METRICS = new ShaftMetrics();
    private static final Matrix4f INSTANCE_POSE_SCRATCH = new Matrix4f();

    private static int shaftInstanceBufferId;
    private static FloatBuffer shaftInstanceData;
    private static RenderResourceBudget.Lease shaftInstanceCpuBudget;
    private static RenderResourceBudget.Lease shaftInstanceGpuBudget;
    private static long shaftInstanceGpuBytes;

    /**
     * Builds the geometry immediately before draw submission while retaining only
     * the stable mesh-local recipe in the persistent cache.
     */
    private static void drawUndrawnLightInstances(
        DrawQueue drawQueue, ShaderInstance shader, Matrix4f progressionModelView, Matrix4f projection) throws Throwable {
        Matrix4f drawModelView = new Matrix4f();
        Matrix4f drawInverse = new Matrix4f();
        Matrix3f drawNormal = new Matrix3f();
        var drawGroups = drawQueue.lightDrawsByEntry.entrySet().iterator();
        while (drawGroups.hasNext()) {
            var drawGroup = drawGroups.next();
            var entry = drawGroup.getKey();
            var instances = drawGroup.getValue();
            if (entry.instanceLight && isOpenPackedInstanceGroup(entry, instances)) {
                var replay = Objects.requireNonNull(entry.instanceLightReplayMesh, "Raw-light cache entry has no baked replay recipe");
                while (instances.instanceCount != 0) {
                    // INSTANCE_POSE_SCRATCH is shared static state, so these draw methods assume
                    // single-threaded, non-reentrant use.
                    instances.firstPose(INSTANCE_POSE_SCRATCH);
                    int packedLight = instances.firstPackedLight();
                    KineticIrisVboBuilder.PackedMesh packedMesh = null;
                    VertexBuffer temporaryVertexBuffer = null;
                    boolean shaderApplied = false;
                    var failure = (Throwable) null;
                    try {
                        packedMesh = KineticIrisVboBuilder.build(
                            replay.template(),
                            replay.localPose(),
                            replay.localNormal(),
                            replay.layout(),
                            packedLight,
                            false,
                            replay.renderedIds()
                        );
                        temporaryVertexBuffer = KineticIrisVboBuilder.upload(packedMesh);
                        // The mesh is freed as soon as it is uploaded. Nulling it stops the
                        // finally block from freeing it a second time.
                        free(packedMesh);
                        packedMesh = null;
                        temporaryVertexBuffer.bind();
                        // Each instance's pose is applied after the shared progression model-view,
                        // so vertices are placed by the instance pose first.
                        drawModelView.set(progressionModelView).mul(INSTANCE_POSE_SCRATCH);
                        configureShader(shader, drawModelView, projection);
                        prepareAuxiliaryMatrices(
                            shader.getUniform("ModelViewMatInverse"),
                            shader.getUniform("NormalMat"),
                            drawModelView,
                            drawInverse,
                            drawNormal
                        );
                        // Set before apply(), so clear() still runs if apply() throws partway
                        // through.
                        shaderApplied = true;
                        shader.apply();
                        temporaryVertexBuffer.draw();
                        // The instance is consumed only after a successful draw. The loop ends
                        // only because consumeFirst shrinks instanceCount. On a throw, the
                        // instance and its group stay queued.
                        instances.consumeFirst();
                        STATS.vboDrawCalls++;
                        STATS.lightExactReplays++;
                        SHAFT_METRICS.recordDraw(false);
                    } catch (Throwable exception) {
                        failure = exception;
                    } finally {
                        // Each cleanup step runs in its own try, so one failure cannot skip the
                        // rest. The failures are combined with mergeFailure and rethrown after
                        // cleanup.
                        if (shaderApplied) {
                            try {
                                shader.clear();
                            } catch (Throwable throwable) {
                                failure = mergeFailure(failure, throwable);
                            }
                        }
                        if (packedMesh != null) {
                            try {
                                free(packedMesh);
                            } catch (Throwable throwable) {
                                failure = mergeFailure(failure, throwable);
                            }
                        }
                        if (temporaryVertexBuffer != null) {
                            try {
                                close(temporaryVertexBuffer);
                            } catch (Throwable throwable) {
                                failure = mergeFailure(failure, throwable);
                            }
                        }
                        try {
                            VertexBuffer.unbind();
                        } catch (Throwable throwable) {
                            failure = mergeFailure(failure, throwable);
                        }
                    }
                    if (failure != null) {
                        throw failure;
                    }
                }
                // The group leaves the map only once every instance has been drawn. Closed or
                // empty groups, and entries without instanceLight, stay queued.
                drawGroups.remove();
                instances.recycle();
            }
        }
    }

    private static void drawQueuedColoredInstances(
        DrawQueue drawQueue, ShaderInstance activeShader, Matrix4f progressionModelView, Matrix4f projection) {
        if (drawQueue.coloredDrawsByEntry.isEmpty()) {
            return;
        }

        ShaderInstance coloredShader;
        try {
            coloredShader = ShaftInstancingShaderManager.coloredVariantFor(activeShader);
        } catch (Throwable throwable) {
            // A throwing shader lookup disables the colored main path. A null result just means
            // there is no colored variant, and nothing is drawn.
            ShaftInstancingShaderManager.disableColoredMain("colored instance shader selection failed", throwable);
            return;
        }
        if (coloredShader == null) {
            return;
        }

        int totalInstances = 0;
        for (var group : drawQueue.coloredDrawsByEntry.values()) {
            // The sum is checked before adding so it cannot wrap. Any overflow abandons the
            // batched path and leaves the queue untouched.
            if (group.instanceCount > Integer.MAX_VALUE - totalInstances) {
                return;
            }
            totalInstances += group.instanceCount;
        }
        // Each colored instance takes 16 floats; the float count must still fit in an int.
        if (totalInstances == 0 || totalInstances > 134217727) {
            return;
        }

        var failure = (Throwable) null;
        boolean shaderTouched = false;
        int previousProgram = 0;
        int previousVertexArray = 0;
        int previousArrayBuffer = 0;
        int previousActiveTexture = 0;
        int previousDrawFramebuffer = 0;
        int previousReadFramebuffer = 0;
        boolean activeStateCaptured = false;
        try {
            // With the bound above, the float count is at most 134217727 * 16 = 2147483632, which
            // still fits in an int.
            if (!ensureShaftInstanceCapacity(totalInstances * 16)) {
                return;
            }
            packInstances(drawQueue.coloredDrawsByEntry, false, 16);
            if (!uploadShaftInstanceData()) {
                return;
            }

            // GL state is captured only after the upload, which restores the array-buffer binding
            // itself. activeStateCaptured stops the restore below from binding zeros if an earlier
            // step failed.
            previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
            previousVertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
            previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
            previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
            previousDrawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
            previousReadFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
            activeStateCaptured = true;

            configureShader(coloredShader, progressionModelView, projection);
            shaderTouched = true;
            coloredShader.apply();
            STATS.modelViewUploads++;
            // These counters record only the uniforms this shader variant actually declares.
            if (coloredShader.getUniform("ModelViewMatInverse") != null) {
                STATS.inverseMatrixUploads++;
            }
            if (coloredShader.getUniform("NormalMat") != null) {
                STATS.normalMatrixUploads++;
            }

            int firstInstance = 0;
            var groupIterator = drawQueue.coloredDrawsByEntry.entrySet().iterator();
            while (groupIterator.hasNext()) {
                var entry_group = groupIterator.next();
                var entry = entry_group.getKey();
                var group = entry_group.getValue();
                if (!isOpenPackedInstanceGroup(entry, group)) {
                    continue;
                }
                entry.vertexBuffer.bind();
                try {
                    // Byte offset of this group's first instance in the shared buffer: 16 floats
                    // times 4 bytes is 64 bytes per instance, so instance 10 starts at 640. The
                    // long cast keeps the product from overflowing int. The offset is only right
                    // if this loop visits the same groups in the same map order as packInstances
                    // packed them.
                    bindColoredInstanceAttributes((long) firstInstance * 64L);
                    var accessor = (VertexBufferShaftAccessor) entry.vertexBuffer;
                    GL31C.glDrawElementsInstanced(
                        accessor.stellar$getMode().asGLMode,
                        accessor.stellar$getIndexCount(),
                        accessor.stellar$getIndexType().asGLType,
                        0L,
                        group.instanceCount
                    );
                    // Drawn groups leave the map. Whatever is still queued here is what
                    // drawUndrawnColoredInstances later replays one instance at a time.
                    groupIterator.remove();
                    // Offsets advance only for groups actually drawn. Skipped groups must also
                    // have been left out of packing, or every later group reads the wrong
                    // instances.
                    firstInstance += group.instanceCount;
                    group.recycle();
                    STATS.vboDrawCalls++;
                    STATS.coloredDrawCalls++;
                    if (entry.deployer) {
                        STATS.deployerPass(entry.shadowPass).draws++;
                    }
                    if (entry.shaft) {
                        SHAFT_METRICS.recordDraw(false);
                    }
                } finally {
                    // Instance attribute setup is undone after every group, even when the draw
                    // throws.
                    clearColoredInstanceAttributes();
                }
            }
        } catch (Throwable exception) {
            failure = exception;
        } finally {
            if (shaderTouched) {
                try {
                    coloredShader.clear();
                } catch (Throwable throwable) {
                    failure = mergeFailure(failure, throwable);
                }
            }
            if (activeStateCaptured) {
                try {
                    GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
                    GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
                    ProgramManager.glUseProgram(previousProgram);
                    GlStateManager._activeTexture(previousActiveTexture);
                    GlStateManager._glBindVertexArray(previousVertexArray);
                    GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
                    // Raw GL binds were made behind BufferUploader's back, so its cached binding
                    // is reset to avoid skipped rebinds later.
                    BufferUploader.invalidate();
                } catch (Throwable throwable) {
                    failure = mergeFailure(failure, throwable);
                }
            }
        }
        if (failure != null) {
            // A failure here is not rethrown. It turns off the colored main path, and any groups
            // not yet drawn stay queued.
            ShaftInstancingShaderManager.disableColoredMain(
                "colored instance buffer upload or draw failed",
                failure
            );
        }
    }

    private static void drawUndrawnColoredInstances(
        DrawQueue drawQueue, ShaderInstance shader, Matrix4f progressionModelView, Matrix4f projection) throws Throwable {
        if (drawQueue.coloredDrawsByEntry.isEmpty()) {
            return;
        }

        Matrix4f drawModelView = new Matrix4f();
        Matrix4f drawInverse = new Matrix4f();
        Matrix3f drawNormal = new Matrix3f();
        var drawGroups = drawQueue.coloredDrawsByEntry.entrySet().iterator();
        while (drawGroups.hasNext()) {
            var drawGroup = drawGroups.next();
            var entry = drawGroup.getKey();
            var instances = drawGroup.getValue();
            if (!isOpenPackedInstanceGroup(entry, instances)) {
                continue;
            }

            var replay = Objects.requireNonNull(entry.coloredReplayMesh, "Main-pass colored cache entry has no replay recipe");
            while (instances.instanceCount != 0) {
                instances.firstPose(INSTANCE_POSE_SCRATCH);
                int packedColor = instances.firstColor();
                KineticIrisVboBuilder.PackedMesh packedMesh = null;
                VertexBuffer temporaryVertexBuffer = null;
                boolean shaderApplied = false;
                var failure = (Throwable) null;
                try {
                    packedMesh = KineticIrisVboBuilder.build(
                        replay.template(),
                        replay.localPose(),
                        replay.localNormal(),
                        replay.layout(),
                        replay.packedLight(),
                        false,
                        replay.renderedIds(),
                        packedColor
                    );
                    temporaryVertexBuffer = KineticIrisVboBuilder.upload(packedMesh);
                    free(packedMesh);
                    packedMesh = null;
                    temporaryVertexBuffer.bind();
                    drawModelView.set(progressionModelView).mul(INSTANCE_POSE_SCRATCH);
                    configureShader(shader, drawModelView, projection);
                    prepareAuxiliaryMatrices(
                        shader.getUniform("ModelViewMatInverse"),
                        shader.getUniform("NormalMat"),
                        drawModelView,
                        drawInverse,
                        drawNormal
                    );
                    shaderApplied = true;
                    shader.apply();
                    temporaryVertexBuffer.draw();
                    instances.consumeFirst();
                    STATS.vboDrawCalls++;
                    if (entry.deployer) {
                        STATS.deployerPass(false).draws++;
                    }
                    if (entry.shaft) {
                        SHAFT_METRICS.recordDraw(false);
                    }
                } catch (Throwable exception) {
                    failure = exception;
                } finally {
                    if (shaderApplied) {
                        try {
                            shader.clear();
                        } catch (Throwable throwable) {
                            failure = mergeFailure(failure, throwable);
                        }
                    }
                    if (packedMesh != null) {
                        try {
                            free(packedMesh);
                        } catch (Throwable throwable) {
                            failure = mergeFailure(failure, throwable);
                        }
                    }
                    if (temporaryVertexBuffer != null) {
                        try {
                            close(temporaryVertexBuffer);
                        } catch (Throwable throwable) {
                            failure = mergeFailure(failure, throwable);
                        }
                    }
                    try {
                        VertexBuffer.unbind();
                    } catch (Throwable throwable) {
                        failure = mergeFailure(failure, throwable);
                    }
                }
                if (failure != null) {
                    throw failure;
                }
            }
            drawGroups.remove();
            instances.recycle();
        }
    }

    /**
     * A group can be drawn while its cache entry is still open and it holds instances.
     */
    private static boolean isOpenPackedInstanceGroup(CacheEntry entry, PackedInstanceBucket instances) {
        // Closed entries and empty buckets are skipped by every draw path and left in their maps.
        return !entry.closed && instances.instanceCount != 0;
    }

    private static boolean ensureShaftInstanceCapacity(int requiredFloats) {
        // Zero is GL's no-buffer name, so it marks both "not created yet" and a failed
        // glGenBuffers.
        if (shaftInstanceBufferId == 0) {
            shaftInstanceBufferId = GlStateManager._glGenBuffers();
            if (shaftInstanceBufferId == 0) {
                throw new IllegalStateException("OpenGL returned no shaft instance buffer");
            }
        }
        if (shaftInstanceData == null || shaftInstanceData.capacity() < requiredFloats) {
            // Capacity doubles from 1024 until it fits, so 3000 floats gives 1024, 2048, then
            // 4096. Past Integer.MAX_VALUE / 2 doubling would overflow, so the exact requirement
            // is used instead.
            int capacity = shaftInstanceData == null ? 1024 : shaftInstanceData.capacity();
            while (capacity < requiredFloats) {
                if (capacity > Integer.MAX_VALUE / 2) {
                    capacity = requiredFloats;
                    break;
                }
                capacity *= 2;
            }

            long requiredBytes = Math.multiplyExact((long) capacity, Float.BYTES);
            // CPU budget is reserved before allocating. The first argument of tryRetain is GPU
            // bytes and the second is CPU bytes, as in the GPU reservation in
            // uploadShaftInstanceData. 4096 floats reserve 16384 bytes.
            RenderResourceBudget.Lease nextCpu = RenderResourceBudget.tryRetain(0L, requiredBytes);
            if (nextCpu == null) {
                return false;
            }
            FloatBuffer nextData = null;
            boolean installed = false;
            try {
                nextData = MemoryUtil.memAllocFloat(capacity);
                // The old contents are not copied, because packInstances clears and refills the
                // buffer on every use. The new buffer and lease are installed before the old ones
                // are released.
                FloatBuffer oldData = shaftInstanceData;
                RenderResourceBudget.Lease oldCpu = shaftInstanceCpuBudget;
                shaftInstanceData = nextData;
                shaftInstanceCpuBudget = nextCpu;
                nextData = null;
                installed = true;
                if (oldData != null) {
                    MemoryUtil.memFree(oldData);
                }
                if (oldCpu != null) {
                    oldCpu.close();
                }
            } finally {
                // If allocation fails, only the new buffer and lease are released. The previous
                // buffer and lease stay installed.
                if (!installed) {
                    if (nextData != null) {
                        MemoryUtil.memFree(nextData);
                    }
                    nextCpu.close();
                }
            }
        }
        return true;
    }

    private static void packInstances(
        Map<CacheEntry, PackedInstanceBucket> groups,
        boolean shadowPass,
        int strideFloats
    ) {
        shaftInstanceData.clear();
        for (var group : groups.entrySet()) {
            var entry = group.getKey();
            var instances = group.getValue();
            // Only open groups of the requested pass and stride are packed.
            if (entry.shadowPass == shadowPass
                && isOpenPackedInstanceGroup(entry, instances)
                && instances.strideFloats == strideFloats) {
                instances.copyTo(shaftInstanceData);
            }
        }
        // After flip, remaining() equals the packed float count, which is what
        // uploadShaftInstanceData sizes its upload from.
        shaftInstanceData.flip();
    }

    private static boolean uploadShaftInstanceData() {
        long requiredBytes = Math.multiplyExact((long) shaftInstanceData.remaining(), Float.BYTES);
        RenderResourceBudget.Lease reservedGpu = null;
        // The GPU lease is kept while the upload size is unchanged. A new size reserves a fresh
        // lease first, and the old one is released only after the upload succeeds.
        if (shaftInstanceGpuBudget == null || shaftInstanceGpuBytes != requiredBytes) {
            reservedGpu = RenderResourceBudget.tryRetain(requiredBytes, 0L);
            if (reservedGpu == null) {
                return false;
            }
        }
        // If the per-upload limit refuses, any fresh reservation is returned so the budget does
        // not leak.
        if (!RenderResourceBudget.tryUploadInstances(requiredBytes)) {
            if (reservedGpu != null) {
                reservedGpu.close();
            }
            return false;
        }

        int previousBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        try {
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, shaftInstanceBufferId);
            // GL_STREAM_DRAW data is re-specified on every upload at exactly the packed size.
            GL15C.glBufferData(
                GL15C.GL_ARRAY_BUFFER,
                shaftInstanceData,
                GL15C.GL_STREAM_DRAW
            );
        } catch (Throwable throwable) {
            if (reservedGpu != null) {
                reservedGpu.close();
            }
            throw throwable;
        } finally {
            // The caller's array-buffer binding is restored whether the upload succeeds or throws.
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousBuffer);
        }
        if (reservedGpu != null) {
            var oldGpu = shaftInstanceGpuBudget;
            shaftInstanceGpuBudget = reservedGpu;
            shaftInstanceGpuBytes = requiredBytes;
            if (oldGpu != null) {
                oldGpu.close();
            }
        }
        return true;
    }

    private static void bindShaftInstanceAttributes(long baseOffset) {
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, shaftInstanceBufferId);
        // Shaft instances are 12 floats (48 bytes), read as three 4-float attributes at byte
        // offsets 0, 16 and 32 on locations 11 to 13.
        bindShaftInstanceAttribute(11, baseOffset, 48);
        bindShaftInstanceAttribute(12, baseOffset + 16L, 48);
        bindShaftInstanceAttribute(13, baseOffset + 32L, 48);
    }

    private static void bindColoredInstanceAttributes(long baseOffset) {
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, shaftInstanceBufferId);
        // Colored instances are 16 floats (64 bytes). The fourth 4-float attribute at byte offset
        // 48 goes on location 14.
        bindShaftInstanceAttribute(11, baseOffset, 64);
        bindShaftInstanceAttribute(12, baseOffset + 16L, 64);
        bindShaftInstanceAttribute(13, baseOffset + 32L, 64);
        bindShaftInstanceAttribute(14, baseOffset + 48L, 64);
    }

    /**
     * Light is fixed in the recipe, while color is supplied per instance at draw time.
     */
    private record ColoredReplayMesh(
        TemplateMesh template,
        Matrix4f localPose,
        Matrix3f localNormal,
        KineticIrisVboBuilder.Layout layout,
        int packedLight,
        KineticIrisVboBuilder.RenderedIds renderedIds
    ) {
    }

    /**
     * Carries no light value; each instance's packed light is supplied when its mesh is rebuilt.
     */
    private record InstanceLightReplayMesh(
        TemplateMesh template,
        Matrix4f localPose,
        Matrix3f localNormal,
        KineticIrisVboBuilder.Layout layout,
        KineticIrisVboBuilder.RenderedIds renderedIds
    ) {
    }
}
