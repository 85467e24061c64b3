package org.quatelor.stellarcreateoptimization.client.waterwheel;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexBuffer;
import java.nio.FloatBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderManager;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.VertexBufferShaftAccessor;

public final class PersistentKineticVboCache {
	private static final CacheStats STATS = new CacheStats();
	private static final ShaftMetrics SHAFT_METRICS = new ShaftMetrics();

	private static final Matrix4f INSTANCE_POSE_SCRATCH = new Matrix4f();

	private static FloatBuffer shaftInstanceData;
	/**
	 * Draws the queue in a fixed order: rigid instanced, light instanced,
	 * drawUndrawnLightInstances, colored, drawUndrawnColoredInstances, then the remaining packed
	 * draws with per-instance uniforms. Each step removes what it drew, so later steps see only
	 * what is left.
	 */
	private static void drawQueuedInternal(DrawQueue queue) throws Throwable {
		ShaderInstance shader = RenderSystem.getShader();
		if (shader == null) {
			throw new IllegalStateException("Iris RenderType supplied no active shader for accepted cached kinetic meshes");
		}
		// These are copies, so the later mul calls never change the RenderSystem matrices.
		Matrix4f baseModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
		Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
		drawQueuedRigidInstances(queue, shader, baseModelView, projection);
		drawQueuedLightInstances(queue, shader, baseModelView, projection);
		Throwable exactFailure = null;
		try {
			drawUndrawnLightInstances(queue, shader, baseModelView, projection);
		} catch (Throwable throwable) {
			exactFailure = throwable;
		}
		drawQueuedColoredInstances(queue, shader, baseModelView, projection);
		try {
			drawUndrawnColoredInstances(queue, shader, baseModelView, projection);
		} catch (Throwable throwable) {
			exactFailure = mergeFailure(exactFailure, throwable);
		}
		Matrix4f firstPose = firstQueuedPose(queue);
		// Nothing remains queued after the earlier paths, so only an error from them is left to
		// report.
		if (firstPose == null) {
			if (exactFailure != null) {
				throw exactFailure;
			}
			return;
		}
		// Without a model-view uniform the per-instance pose cannot be uploaded, so everything
		// goes through the individual path.
		if (shader.MODEL_VIEW_MATRIX == null) {
			drawQueuedIndividually(queue, shader, baseModelView, projection);
			if (exactFailure != null) {
				throw exactFailure;
			}
			return;
		}
		Matrix4f modelView = new Matrix4f(baseModelView).mul(firstPose);
		Matrix4f inverseModelView = new Matrix4f();
		Matrix3f normalMatrix = new Matrix3f();
		Matrix3f candidateNormalMatrix = new Matrix3f();
		Uniform inverseUniform = shader.getUniform("ModelViewMatInverse");
		Uniform normalUniform = shader.getUniform("NormalMat");
		boolean shaderApplied = false;
		boolean firstDraw = true;
		Throwable failure = null;
		Throwable cleanupFailure = null;
		try {
			configureShader(shader, modelView, projection);
			prepareAuxiliaryMatrices(inverseUniform, normalUniform, modelView, inverseModelView, normalMatrix);
			// Set before apply() so that clear() still runs in the finally block if apply() throws
			// partway through.
			shaderApplied = true;
			shader.apply();
			STATS.modelViewUploads++;
			if (inverseUniform != null) {
				STATS.inverseMatrixUploads++;
			}
			if (normalUniform != null) {
				STATS.normalMatrixUploads++;
			}
			firstDraw = drawPackedIndividually(queue.drawsByEntry, baseModelView, shader,
					inverseUniform, normalUniform, modelView, inverseModelView, normalMatrix,
					candidateNormalMatrix, firstDraw);
			drawPackedIndividually(queue.packedDrawsByEntry, baseModelView, shader,
					inverseUniform, normalUniform, modelView, inverseModelView, normalMatrix,
					candidateNormalMatrix, firstDraw);
		} catch (Throwable throwable) {
			failure = throwable;
		} finally {
			if (shaderApplied) {
				try {
					shader.clear();
				} catch (Throwable throwable) {
					// A cleanup error is recorded twice: once so it triggers the replay and
					// disable, and once so it is rethrown even when the draws succeeded.
					cleanupFailure = mergeFailure(cleanupFailure, throwable);
					failure = mergeFailure(failure, throwable);
				}
			}
			try {
				VertexBuffer.unbind();
			} catch (Throwable throwable) {
				cleanupFailure = mergeFailure(cleanupFailure, throwable);
				failure = mergeFailure(failure, throwable);
			}
		}
		// Errors from drawUndrawnLightInstances and drawUndrawnColoredInstances are merged here so
		// the replay and disable below also run for them. A batch failure on its own is swallowed
		// after the replay, but one of those errors is always rethrown.
		failure = mergeFailure(exactFailure, failure);
		if (failure != null) {
			Throwable replayFailure = null;
			// Drawn groups have already been removed from both maps, so anything left here was
			// never drawn and is replayed one draw at a time before the cache is disabled.
			if (!queue.drawsByEntry.isEmpty() || !queue.packedDrawsByEntry.isEmpty()) {
				try {
					drawQueuedIndividually(queue, shader, baseModelView, projection);
				} catch (Throwable throwable) {
					replayFailure = throwable;
				}
			}
			disableUntilReload("cached kinetic VBO batch draw failed", failure);
			if (replayFailure != null) {
				throw mergeFailure(failure, replayFailure);
			}
			if (cleanupFailure != null) {
				throw cleanupFailure;
			}
			if (exactFailure != null) {
				throw failure;
			}
			return;
		}
	}

	private static boolean drawPackedIndividually(LinkedHashMap<CacheEntry, PackedInstanceBucket> draws,
			Matrix4f baseModelView, ShaderInstance shader, Uniform inverseUniform, Uniform normalUniform,
			Matrix4f modelView, Matrix4f inverseModelView, Matrix3f normalMatrix,
			Matrix3f candidateNormalMatrix, boolean firstDraw) {
		Iterator<Map.Entry<CacheEntry, PackedInstanceBucket>> groups = draws.entrySet().iterator();
		while (groups.hasNext()) {
			Map.Entry<CacheEntry, PackedInstanceBucket> group = groups.next();
			CacheEntry entry = group.getKey();
			PackedInstanceBucket instances = group.getValue();
			// A closed entry aborts the whole batch; the caller then replays what is left and
			// disables the cache.
			if (entry.closed) {
				throw new IllegalStateException("Accepted cached kinetic VBO closed before draw");
			}
			entry.vertexBuffer.bind();
			while (instances.instanceCount != 0) {
				instances.firstPose(INSTANCE_POSE_SCRATCH);
				// The first pose was already uploaded before shader.apply(), so only later draws
				// need a new model-view upload. The flag is returned so the second map carries on
				// from the first.
				if (firstDraw) {
					firstDraw = false;
				} else {
					modelView.set(baseModelView).mul(INSTANCE_POSE_SCRATCH);
					uploadModelView(shader, inverseUniform, normalUniform, modelView, inverseModelView,
							normalMatrix, candidateNormalMatrix);
				}
				entry.vertexBuffer.draw();
				// Instances are consumed one at a time, so if a later draw throws, the remaining
				// instances stay queued for the caller's replay.
				instances.consumeFirst();
				STATS.vboDrawCalls++;
				if (entry.deployer) {
					STATS.deployerPass(entry.shadowPass).draws++;
				}
				if (entry.shaft) {
					SHAFT_METRICS.recordDraw(entry.shadowPass);
				}
			}
			groups.remove();
			instances.recycle();
		}
		return firstDraw;
	}

	private static void drawQueuedRigidInstances(DrawQueue queue, ShaderInstance activeShader,
			Matrix4f baseModelView, Matrix4f projection) {
		Boolean shadowPass = null;
		ShaderInstance variant = null;
		int instanceCount = 0;
		for (var group : queue.packedDrawsByEntry.entrySet()) {
			CacheEntry entry = group.getKey();
			PackedInstanceBucket instances = group.getValue();
			// Only one shadow pass is batched per call. Groups of the other pass, and closed or
			// empty groups, are skipped and left in the queue.
			if (shadowPass != null && entry.shadowPass != shadowPass
					|| !isOpenPackedInstanceGroup(entry, instances)) {
				continue;
			}
			if (shadowPass == null) {
				shadowPass = entry.shadowPass;
				try {
					variant = ShaftInstancingShaderManager
							.variantFor(activeShader, shadowPass, true);
				} catch (Throwable throwable) {
					// A selection failure disables instancing for this pass only. Returning here
					// leaves all groups queued.
					ShaftInstancingShaderManager.disableForPass(shadowPass,
							"instance shader selection failed", throwable);
					return;
				}
				if (variant == null) {
					return;
				}
			}
			// If the summed count would overflow, nothing is batched and every group stays queued.
			if (instances.instanceCount > Integer.MAX_VALUE - instanceCount) {
				return;
			}
			instanceCount += instances.instanceCount;
		}
		// 12 floats per instance; the total float count must stay within int range
		if (shadowPass == null || instanceCount == 0
				|| instanceCount > Integer.MAX_VALUE / 12) {
			return;
		}

		Throwable failure = null;
		boolean variantTouched = false;
		int previousProgram = 0;
		int previousVertexArray = 0;
		int previousArrayBuffer = 0;
		int previousActiveTexture = 0;
		int previousDrawFramebuffer = 0;
		int previousReadFramebuffer = 0;
		boolean stateCaptured = false;
		try {
			if (!ensureShaftInstanceCapacity(instanceCount * 12)) {
				return;
			}
			packInstances(queue.packedDrawsByEntry, shadowPass, 12);
			if (!uploadShaftInstanceData()) {
				return;
			}
			// Bindings are captured after the upload so the finally block can restore them,
			// whatever the variant draw changes.
			previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
			previousVertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
			previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
			previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
			previousDrawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
			previousReadFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
			stateCaptured = true;
			configureShader(variant, baseModelView, projection);
			variantTouched = true;
			variant.apply();
			STATS.modelViewUploads++;
			if (variant.getUniform("ModelViewMatInverse") != null) {
				STATS.inverseMatrixUploads++;
			}
			if (variant.getUniform("NormalMat") != null) {
				STATS.normalMatrixUploads++;
			}

			int firstInstance = 0;
			var groups = queue.packedDrawsByEntry.entrySet().iterator();
			while (groups.hasNext()) {
				var group = groups.next();
				CacheEntry entry = group.getKey();
				PackedInstanceBucket instances = group.getValue();
				if (entry.shadowPass != shadowPass || !isOpenPackedInstanceGroup(entry, instances)) {
					continue;
				}
				entry.vertexBuffer.bind();
				try {
					// byte offset of this group's first instance (12 floats each)
					bindShaftInstanceAttributes(firstInstance * 48L);
					VertexBufferShaftAccessor draw = (VertexBufferShaftAccessor) entry.vertexBuffer;
					GL31C.glDrawElementsInstanced(draw.stellar$getMode().asGLMode, draw.stellar$getIndexCount(),
							draw.stellar$getIndexType().asGLType, 0L, instances.instanceCount);
					// A group leaves the queue only after its instanced draw returns. Groups that
					// were skipped or failed stay queued for the later paths.
					groups.remove();
					firstInstance += instances.instanceCount;
					instances.recycle();
					STATS.vboDrawCalls++;
					if (entry.deployer) {
						STATS.deployerPass(entry.shadowPass).draws++;
					}
					if (entry.shaft) {
						SHAFT_METRICS.recordDraw(entry.shadowPass);
					}
				} finally {
					clearShaftInstanceAttributes();
				}
			}
		} catch (Throwable throwable) {
			failure = throwable;
		} finally {
			if (variantTouched) {
				try {
					variant.clear();
				} catch (Throwable throwable) {
					failure = mergeFailure(failure, throwable);
				}
			}
			if (stateCaptured) {
				try {
					GlStateManager._glBindFramebuffer(
							GL30C.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
					GlStateManager._glBindFramebuffer(
							GL30C.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
					ProgramManager.glUseProgram(previousProgram);
					GlStateManager._activeTexture(previousActiveTexture);
					GlStateManager._glBindVertexArray(previousVertexArray);
					GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
					// The vanilla uploader's cached buffer binding is stale after the raw GL
					// rebinding above.
					BufferUploader.invalidate();
				} catch (Throwable throwable) {
					failure = mergeFailure(failure, throwable);
				}
			}
		}

		if (failure != null) {
			ShaftInstancingShaderManager.disableForPass(shadowPass,
					"instance buffer upload or draw failed", failure);
		}
	}

	private static void drawQueuedLightInstances(DrawQueue queue, ShaderInstance activeShader,
			Matrix4f baseModelView, Matrix4f projection) {
		// An empty queue returns before any shader lookup, so it never selects a variant or
		// disables the light path.
		if (queue.lightDrawsByEntry.isEmpty()) {
			return;
		}
		ShaderInstance variant;
		try {
			variant = ShaftInstancingShaderManager.lightVariantFor(activeShader);
		} catch (Throwable throwable) {
			ShaftInstancingShaderManager.disableLightMain(
					"instance-light shader selection failed", throwable);
			return;
		}
		if (variant == null) {
			return;
		}
		int instanceCount = 0;
		for (PackedInstanceBucket instances : queue.lightDrawsByEntry.values()) {
			if (instances.instanceCount > Integer.MAX_VALUE - instanceCount) {
				return;
			}
			instanceCount += instances.instanceCount;
		}
		// 14 floats per instance; the total float count must stay within int range
		if (instanceCount == 0
				|| instanceCount > Integer.MAX_VALUE / 14) {
			return;
		}

		Throwable failure = null;
		boolean variantTouched = false;
		int previousProgram = 0;
		int previousVertexArray = 0;
		int previousArrayBuffer = 0;
		int previousActiveTexture = 0;
		int previousDrawFramebuffer = 0;
		int previousReadFramebuffer = 0;
		boolean stateCaptured = false;
		try {
			if (!ensureShaftInstanceCapacity(instanceCount * 14)) {
				return;
			}
			packInstances(queue.lightDrawsByEntry, false, 14);
			// Measured before the upload call so the statistic counts exactly the packed floats.
			long uploadBytes = (long) shaftInstanceData.remaining() * Float.BYTES;
			if (!uploadShaftInstanceData()) {
				return;
			}
			STATS.lightInstanceUploadBytes += uploadBytes;
			previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
			previousVertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
			previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
			previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
			previousDrawFramebuffer = GL11C.glGetInteger(
					GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
			previousReadFramebuffer = GL11C.glGetInteger(
					GL30C.GL_READ_FRAMEBUFFER_BINDING);
			stateCaptured = true;
			configureShader(variant, baseModelView, projection);
			variantTouched = true;
			variant.apply();
			STATS.modelViewUploads++;

			int firstInstance = 0;
			var groups = queue.lightDrawsByEntry.entrySet().iterator();
			while (groups.hasNext()) {
				var group = groups.next();
				CacheEntry entry = group.getKey();
				PackedInstanceBucket instances = group.getValue();
				if (!entry.instanceLight || !isOpenPackedInstanceGroup(entry, instances)) {
					continue;
				}
				entry.vertexBuffer.bind();
				try {
					// byte offset of this group's first instance (14 floats each)
					bindLightInstanceAttributes(firstInstance * 56L);
					VertexBufferShaftAccessor draw = (VertexBufferShaftAccessor) entry.vertexBuffer;
					int drawnInstances = instances.instanceCount;
					GL31C.glDrawElementsInstanced(draw.stellar$getMode().asGLMode,
							draw.stellar$getIndexCount(), draw.stellar$getIndexType().asGLType,
							0L, drawnInstances);
					firstInstance += drawnInstances;
					groups.remove();
					instances.recycle();
					STATS.vboDrawCalls++;
					STATS.lightDrawGroups++;
					STATS.lightInstancesDrawn += drawnInstances;
					SHAFT_METRICS.recordDraw(false);
				} finally {
					clearLightInstanceAttributes();
				}
			}
		} catch (Throwable throwable) {
			failure = throwable;
		} finally {
			if (variantTouched) {
				try {
					variant.clear();
				} catch (Throwable throwable) {
					failure = mergeFailure(failure, throwable);
				}
			}
			if (stateCaptured) {
				try {
					GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER,
							previousDrawFramebuffer);
					GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER,
							previousReadFramebuffer);
					ProgramManager.glUseProgram(previousProgram);
					GlStateManager._activeTexture(previousActiveTexture);
					GlStateManager._glBindVertexArray(previousVertexArray);
					GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
					BufferUploader.invalidate();
				} catch (Throwable throwable) {
					failure = mergeFailure(failure, throwable);
				}
			}
		}
		// Only the light instancing path is disabled. Groups not yet drawn stay in
		// lightDrawsByEntry for the later passes.
		if (failure != null) {
			ShaftInstancingShaderManager.disableLightMain(
					"instance-light buffer upload or draw failed", failure);
		}
	}
}
