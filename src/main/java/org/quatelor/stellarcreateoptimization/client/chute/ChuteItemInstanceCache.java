/*
 * Batches repeated item-model draws into GPU instanced draws and falls back to re-transforming the
 * vertices on the CPU when instancing can't be used. The buffer hook calls captureBufferContext
 * first, choosing a per-owner, per-RenderType Queue. The item hook then calls render, which bakes
 * each eligible model once into a shared Entry and appends that call's pose and light to the
 * Entry's Bucket in the Queue. drawQueued later draws every Bucket in that Queue and replays
 * whatever is still undrawn. beginFrame must run once per frame so that idle queues are dropped
 * and a missed flush disables the path. Memory is leased from RenderResourceBudget, and
 * least-recently-used entries are evicted when a lease is refused.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.irisshaders.iris.layer.OuterWrappedRenderType;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.client.render.RenderResourceBudget;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.BufferBuilderFormatAccessor;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.VertexBufferShaftAccessor;

public final class ChuteItemInstanceCache {
	/**
	 * Byte size of one Iris entity vertex. The code reads position at offsets 0/4/8, light at 28,
	 * the packed normal at 32, three id shorts at 36/38/40 and the packed tangent at 50–53.
	 */
	private static final int ENTITY_STRIDE = 54;
	/**
	 * One instance is 16 ints (64 bytes), the same layout Bucket.add writes and drawInstanced
	 * binds.
	 */
	private static final int INSTANCE_STRIDE = 64;
	private static final int MAX_MODELS = 512;
	private static final int MAX_REJECTED_MODELS = 512;
	private static final int MAX_QUEUES = 128;
	private static final int MAX_NEW_MODEL_ATTEMPTS_PER_FRAME = 8;
	private static final int QUEUE_IDLE_FRAMES = 120;
	private static final int DIRECT_INSTANCES_PER_PASS = 4;
	private static final int MAX_TRACKED_MODELS_PER_QUEUE = 512;
	/**
	 * Caps pending, the undrawn instances across all queues; 262144 × 64 bytes equals the 16 MiB
	 * cap used for the upload buffer.
	 */
	private static final int MAX_INSTANCES = 262144;
	/**
	 * Global cap on the int capacity of all Bucket arrays together, tracked in queueInts.
	 */
	private static final int MAX_QUEUE_INTS = 8 * 1024 * 1024;
	private static final int MAX_REPLAY_BYTES = 8 * 1024 * 1024;
	/**
	 * Each Entry is charged twice its vertex bytes, once for the VBO and once for the CPU copy
	 * kept for replay.
	 */
	private static final long MAX_GEOMETRY_BYTES = 64L * 1024 * 1024;
	private static final Map<BakedModel, Entry> MODELS = new IdentityHashMap<>();
	private static final Map<BakedModel, Boolean> REJECTED_MODELS = new IdentityHashMap<>();
	private static final ArrayDeque<BakedModel> REJECTED_ORDER = new ArrayDeque<>();
	/**
	 * Keyed owner → RenderType → Queue; both levels of identity-keyed entries are removed by
	 * beginFrame once they are idle.
	 */
	private static final Map<Object, Map<RenderType, Queue>> OWNERS = new IdentityHashMap<>();
	/**
	 * Sentinel returned by capture for models that must never be instanced; a null return instead
	 * means the budget was full and the model may be tried again later.
	 */
	private static final Entry REJECTED = new Entry(null, null, 0, new TextureAtlasSprite[0], 0L, null);

	/**
	 * Set by captureBufferContext; render only queues when its consumer is this exact object and
	 * lastQueue is non-null.
	 */
	private static VertexConsumer lastConsumer;
	private static Queue lastQueue;
	/**
	 * Identity of the shader pipeline seen at the last beginFrame; when it changes, all cached
	 * geometry and the prepared shader are thrown away.
	 */
	private static Object pipeline;
	private static ShaderInstance variant;
	/**
	 * True while capture runs the original item render into its own builder, so the nested hook
	 * calls fall through to normal rendering.
	 */
	private static boolean capturing;
	/**
	 * Once set, render rejects everything and drawQueued replays on the CPU; only clearWorld
	 * clears it.
	 */
	private static boolean disabled;
	/**
	 * Instances queued but not yet drawn or replayed; retire decrements it, so a nonzero value at
	 * the next beginFrame means a queue was never flushed.
	 */
	private static int pending;
	private static int queueInts;
	private static int queueCount;
	private static int newModelAttempts;
	private static int instanceBuffer;
	private static ByteBuffer upload;
	private static RenderResourceBudget.Lease uploadBudget;
	private static long geometryBytes;
	/**
	 * Frame counter used for LRU eviction and queue idling; clearWorld resets it to 0.
	 */
	private static long frame;

	private static long queuedCount;
	private static long depotQueuedCount;
	private static long drawnCount;
	private static long builds;
	private static long drawCalls;
	private static long instanceBytes;
	private static long savedBytes;
	private static long fallbackCount;

	/**
	 * Rejection reasons, counted by ordinal in REJECTIONS and reported by logDiagnostics.
	 */
	private enum Rejection {
		DISABLED_OR_CAPACITY,
		RENDER_TYPE_OR_CONSUMER,
		VERTEX_FORMAT,
		POSE_OR_OVERLAY,
		MODEL,
		MODEL_CAPACITY,
		LOW_REUSE,
		SHADER
	}

	private static final long[] REJECTIONS = new long[Rejection.values().length];

	private ChuteItemInstanceCache() {
	}

	/**
	 * The pipeline check runs first because clearWorld zeroes pending and frame; after a pipeline
	 * switch the unflushed warning cannot fire, and the frame restarts at 1.
	 */
	public static void beginFrame() {
		var current = ChuteItemInstanceShader.currentPipeline();
		if (pipeline != current) {
			clearWorld();
			pipeline = current;
		}
		if (pending != 0 && !disabled) {
			StellarCreateOptimization.LOGGER.warn("Chute instance batch was not flushed: {}", pending);
			disabled = true;
		}
		frame++;
		newModelAttempts = 0;
		for (var ownerIterator = OWNERS.entrySet().iterator(); ownerIterator.hasNext();) {
			var queues = ownerIterator.next().getValue();
			for (var queueIterator = queues.values().iterator(); queueIterator.hasNext();) {
				var queue = queueIterator.next();
				queue.resetAdmissions();
				// A queue is dropped only if it has no undrawn instances and was not touched for
				// 120 frames, e.g. last touched at frame 10 and now frame 130.
				if (frame - queue.lastTouchedFrame >= QUEUE_IDLE_FRAMES && !queue.hasPending()) {
					queue.close();
					queueIterator.remove();
					queueCount--;
				}
			}
			if (queues.isEmpty()) {
				ownerIterator.remove();
			}
		}
		// Forgetting the consumer forces every frame to go through captureBufferContext again
		// before render can queue anything.
		lastConsumer = null;
		lastQueue = null;
	}

	/**
	 * The consumer is recorded even for ineligible types, but lastQueue stays null, so the
	 * following render call is rejected as RENDER_TYPE_OR_CONSUMER.
	 */
	public static void captureBufferContext(Object owner, RenderType type, VertexConsumer consumer) {
		if (disabled || capturing || !ChuteItemRenderScope.canCaptureBuffer())
			return;
		lastConsumer = consumer;
		lastQueue = null;
		RenderType base = type;
		// Iris may wrap the render type, so eligibility is judged on the innermost type, while the
		// queue is still keyed by the wrapped type the caller passed.
		while (base instanceof OuterWrappedRenderType wrapped) {base = wrapped.unwrap();}
		if (base != Sheets.cutoutBlockSheet() && base != Sheets.solidBlockSheet()
				&& base != RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS))
			return;
		var queues = OWNERS.get(owner);
		var queue = queues == null ? null : queues.get(type);
		if (queue == null) {
			// At the queue cap the method returns with lastQueue null, and items for this owner
			// draw normally.
			if (queueCount >= MAX_QUEUES)
				return;
			if (queues == null) {
				queues = new HashMap<>();
				OWNERS.put(owner, queues);
			}
			queue = new Queue();
			queues.put(type, queue);
			queueCount++;
		}
		queue.lastTouchedFrame = frame;
		lastQueue = queue;
	}

	/**
	 * Returns true when the instance was queued and the caller must skip its own draw; any false
	 * return leaves the caller to draw normally.
	 */
	public static boolean render(BakedModel model, ItemStack stack, int light, int overlay, PoseStack poses,
			VertexConsumer consumer, Operation<Void> original) {
		if (capturing || !ChuteItemRenderScope.canCapture(model, stack))
			return false;
		if (disabled || pending >= MAX_INSTANCES)
			return reject(Rejection.DISABLED_OR_CAPACITY);
		if (consumer != lastConsumer || lastQueue == null)
			return reject(Rejection.RENDER_TYPE_OR_CONSUMER);
		if (!(consumer instanceof BufferBuilder builder))
			return reject(Rejection.VERTEX_FORMAT);
		var state = (BufferBuilderFormatAccessor)builder;
		var format = state.stellar$getFormat();
		// Only Iris entity-format quad builders with whole quads written are accepted, because
		// instancing and replay both assume the 54-byte layout and quad indexing.
		if (format != IrisVertexFormats.ENTITY || format.getVertexSize() != ENTITY_STRIDE
				|| state.stellar$getMode() != VertexFormat.Mode.QUADS
				|| (state.stellar$getVertexCount() & 3) != 0)
			return reject(Rejection.VERTEX_FORMAT);
		// The mesh is baked without an overlay, and replay derives one uniform scale from the
		// pose, so only NO_OVERLAY and rotation-times-uniform-scale poses qualify.
		if (overlay != OverlayTexture.NO_OVERLAY || !supportsPose(poses.last()))
			return reject(Rejection.POSE_OR_OVERLAY);
		// Checked before the rejected-model lookup, so the admission counts also grow for rejected
		// models.
		if (!lastQueue.shouldInstance(model))
			return reject(Rejection.LOW_REUSE);
		if (REJECTED_MODELS.containsKey(model))
			return reject(Rejection.MODEL);
		var entry = MODELS.get(model);
		// Shader preparation happens once, before any model is baked; if it fails, instancing
		// stays disabled until clearWorld.
		if (variant == null) {
			variant = ChuteItemInstanceShader.prepare();
			if (variant == null) {
				disabled = true;
				return reject(Rejection.SHADER);
			}
		}
		if (entry == null) {
			// At most 8 new models are baked per frame; a null capture result (no budget) is not
			// cached, so the model is retried on a later frame.
			if (newModelAttempts >= MAX_NEW_MODEL_ATTEMPTS_PER_FRAME)
				return reject(Rejection.MODEL_CAPACITY);
			newModelAttempts++;
			entry = capture(model, stack, overlay, original);
			if (entry == null)
				return reject(Rejection.MODEL_CAPACITY);
			if (entry == REJECTED) {
				cacheRejected(model);
				return reject(Rejection.MODEL);
			}
			MODELS.put(model, entry);
		}
		entry.lastUsedFrame = frame;
		var bucket = lastQueue.buckets.computeIfAbsent(entry, Bucket::new);
		try {
			// The upload buffer must hold this bucket's whole batch after the add, e.g. 99 queued
			// instances need (99 + 1) × 64 = 6400 bytes, because drawInstanced sends a bucket in
			// one upload.
			if (!bucket.ensureCapacity() || !ensureUploadCapacity((bucket.count + 1) * INSTANCE_STRIDE, entry))
				return reject(Rejection.DISABLED_OR_CAPACITY);
			if (!RenderResourceBudget.tryUploadInstances(INSTANCE_STRIDE))
				return reject(Rejection.DISABLED_OR_CAPACITY);
			bucket.add(poses.last().pose(), light);
		} catch (RuntimeException exception) {
			// A staging exception disables the whole path for the rest of this world rather than
			// just this model.
			disabled = true;
			StellarCreateOptimization.LOGGER.warn("Chute instance staging failed; using ItemRenderer", exception);
			return reject(Rejection.DISABLED_OR_CAPACITY);
		}
		pending++;
		queuedCount++;
		if (ChuteItemRenderScope.isDepot())
			depotQueuedCount++;
		return true;
	}

	/**
	 * Bakes the model once at the origin with zero light and an identity pose. It returns an
	 * Entry, REJECTED when the model can never be instanced, or null when the build budget is
	 * unavailable.
	 */
	private static Entry capture(BakedModel model, ItemStack stack, int overlay, Operation<Void> original) {
		// Only exact SimpleBakedModel instances qualify; subclasses may produce quads that vary
		// per call.
		if (model.getClass() != SimpleBakedModel.class)
			return REJECTED;
		var sprites = new LinkedHashSet<TextureAtlasSprite>();
		var random = RandomSource.create(42L);
		int vertices = 0;
		// Faces 0-5 are the culled directions, face 6 collects the unculled quads.
		for (int face = 0; face < 7; face++) {
			// The random is reseeded before every face list, so the quad count here is
			// deterministic for the model.
			random.setSeed(42L);
			var direction = face == 6 ? null : Direction.values()[face];
			for (var quad : model.getQuads(null, direction, random)) {
				// A tinted quad would bake one stack's tint into the vertices shared by every
				// instance.
				if (quad.isTinted())
					return REJECTED;
				sprites.add(quad.getSprite());
				vertices += 4;
			}
		}
		long bytes = vertices * (long)ENTITY_STRIDE;
		// For example, a cube of 6 quads has 24 vertices, 1296 bytes and a 4096-byte scratch
		// buffer.
		if (vertices == 0 || vertices > 65536 || bytes * 2L > MAX_GEOMETRY_BYTES)
			return REJECTED;
		long scratchBytes = Math.max(4096L, bytes + ENTITY_STRIDE);
		var buildBudget = reserveBuild(bytes, scratchBytes);
		if (buildBudget == null)
			return null;
		ByteBuffer data = null;
		VertexBuffer vbo = null;
		MeshData mesh = null;
		// VertexBuffer bind and upload change the VAO and array-buffer bindings, so both are saved
		// and restored in finally.
		int vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int arrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
		try (var ticket = buildBudget;
				var backing = new ByteBufferBuilder((int)scratchBytes)) {
			capturing = true;
			var captureBuilder = new BufferBuilder(backing, VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
			original.call(model, stack, 0, overlay, new PoseStack(), captureBuilder);
			mesh = captureBuilder.build();
			// The built mesh must match the pre-count exactly; otherwise the offsets used by
			// replay and the axis check would not line up.
			if (mesh == null || mesh.drawState().format() != IrisVertexFormats.ENTITY
					|| mesh.drawState().vertexCount() != vertices
					|| mesh.vertexBuffer().remaining() != bytes)
				return REJECTED;
			data = MemoryUtil.memAlloc((int)bytes);
			// duplicate leaves the mesh buffer's position untouched, so the mesh can still be
			// uploaded afterwards.
			data.put(mesh.vertexBuffer().duplicate()).flip();
			// Only meshes whose every normal and tangent lies exactly on one axis are kept; all
			// others are rejected.
			if (!hasExactAxisBasis(data, vertices))
				return REJECTED;
			vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
			vbo.bind();
			var toUpload = mesh;
			// The mesh field is cleared before upload so that finally never closes a mesh already
			// handed to the VertexBuffer.
			mesh = null;
			vbo.upload(toUpload);
			// commit turns the build reservation into the lease the Entry keeps; clearing vbo and
			// data afterwards transfers their ownership from finally to the Entry.
			var result = new Entry(vbo, data, vertices, sprites.toArray(TextureAtlasSprite[]::new), bytes, ticket.commit());
			vbo = null;
			data = null;
			geometryBytes += bytes * 2L;
			builds++;
			return result;
		} catch (RuntimeException exception) {
			// A capture exception disables instancing and caches this model as rejected.
			disabled = true;
			StellarCreateOptimization.LOGGER.warn("Chute instance capture failed; using ItemRenderer", exception);
			return REJECTED;
		} finally {
			capturing = false;
			if (mesh != null)
				mesh.close();
			if (vbo != null)
				vbo.close();
			if (data != null)
				MemoryUtil.memFree(data);
			GlStateManager._glBindVertexArray(vao);
			GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, arrayBuffer);
			// invalidate makes the vanilla uploader forget its cached binding after the raw GL
			// rebinds.
			BufferUploader.invalidate();
		}
	}

	/**
	 * Reads the normal bytes at 32–34, the tangent bytes at 50–52 and the tangent's fourth byte at
	 * 53, which must be ±127.
	 */
	private static boolean hasExactAxisBasis(ByteBuffer data, int vertices) {
		for (int vertex = 0; vertex < vertices; vertex++) {
			int offset = vertex * ENTITY_STRIDE;
			if (!isExactAxis(data.get(offset + 32), data.get(offset + 33), data.get(offset + 34))
					|| !isExactAxis(data.get(offset + 50), data.get(offset + 51), data.get(offset + 52))
					|| Math.abs(data.get(offset + 53)) != Byte.MAX_VALUE)
				return false;
		}
		return true;
	}

	/**
	 * Exactly one component must be ±127 and the others 0: (0,127,0) passes, while (0,127,127),
	 * (0,126,0) and (5,127,0) fail.
	 */
	private static boolean isExactAxis(byte x, byte y, byte z) {
		int axes = (Math.abs(x) == Byte.MAX_VALUE ? 1 : 0) + (Math.abs(y) == Byte.MAX_VALUE ? 1 : 0)
				+ (Math.abs(z) == Byte.MAX_VALUE ? 1 : 0);
		return axes == 1 && (x == 0 || Math.abs(x) == Byte.MAX_VALUE)
				&& (y == 0 || Math.abs(y) == Byte.MAX_VALUE)
				&& (z == 0 || Math.abs(z) == Byte.MAX_VALUE);
	}

	public static boolean hasQueued(Object owner, RenderType type) {
		var queues = OWNERS.get(owner);
		var queue = queues == null ? null : queues.get(type);
		if (queue == null)
			return false;
		for (var bucket : queue.buckets.values())
			if (bucket.count != 0)
				return true;
		return false;
	}

	/**
	 * Draws one queue. Any exception from the shader check or a draw disables instancing for later
	 * frames and leaves the undrawn buckets to replayRemaining. Only replay or post-draw cleanup
	 * failures are rethrown to the caller.
	 */
	public static void drawQueued(Object owner, RenderType type) {
		var queues = OWNERS.get(owner);
		var queue = queues == null ? null : queues.get(type);
		if (queue == null)
			return;
		boolean hasQueued = false;
		for (var bucket : queue.buckets.values())
			hasQueued |= bucket.count != 0;
		if (!hasQueued) {
			queue.resetAdmissions();
			return;
		}
		Throwable drawFailure = null;
		Throwable cleanupFailure = null;
		try {
			if (!disabled) {
				try {
					// The variant is only valid under the shader the RenderType set up; a mismatch
					// falls back to CPU replay.
					if (!ChuteItemInstanceShader.matches(RenderSystem.getShader())) {
						disabled = true;
						StellarCreateOptimization.LOGGER.warn(
								"Chute instance shader did not match active RenderType {}; replaying vertices", type);
					}
				} catch (Throwable throwable) {
					disabled = true;
					drawFailure = throwable;
					StellarCreateOptimization.LOGGER.warn(
							"Chute instance shader check failed; replaying undrawn vertices", throwable);
				}
			}
			if (!disabled) {
				for (var bucket : queue.buckets.values()) {
					if (bucket.count == 0)
						continue;
					try {
						markSprites(bucket);
						drawInstanced(bucket);
					} catch (Throwable throwable) {
						disabled = true;
						// drawInstanced retires instances right after the draw call, so an emptied
						// bucket means the draw succeeded and only GL state cleanup failed.
						if (bucket.count == 0) {
							cleanupFailure = throwable;
							StellarCreateOptimization.LOGGER.warn(
									"Chute instance post-draw cleanup failed; replaying only undrawn vertices", throwable);
						} else {
							drawFailure = throwable;
							StellarCreateOptimization.LOGGER.warn(
									"Chute instance draw failed; replaying undrawn vertices", throwable);
						}
						// The remaining buckets are left for replayRemaining instead of being
						// drawn instanced.
						break;
					}
				}
			}
			try {
				// Runs even when everything was drawn instanced, because it skips empty buckets,
				// so no queued instance is lost.
				replayRemaining(queue);
			} catch (Throwable replayFailure) {
				if (drawFailure != null && drawFailure != replayFailure)
					replayFailure.addSuppressed(drawFailure);
				cleanupFailure = mergeFailure(cleanupFailure, replayFailure);
			}
		} finally {
			// Admission counts restart after every flush, so low-reuse counting is per pass.
			queue.resetAdmissions();
		}
		if (cleanupFailure != null)
			throw unchecked(cleanupFailure);
	}

	/**
	 * Copies the bucket's instance ints into the shared upload buffer, streams them into one
	 * reused GL buffer and issues one instanced draw of the entry's VBO. All GL state it changes
	 * is restored afterwards.
	 */
	private static void drawInstanced(Bucket bucket) {
		int bytes = bucket.count * INSTANCE_STRIDE;
		if (upload == null || upload.capacity() < bytes)
			throw new IllegalStateException("Chute instance upload capacity was not reserved");
		upload.clear().limit(bytes);
		// Reads count × 16 ints beginning at start, which skips instances already retired.
		upload.asIntBuffer().put(bucket.data, bucket.start, bucket.count * 16);
		int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
		int vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int arrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
		int texture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
		int drawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
		int readFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
		boolean bound = false;
		boolean shaderTouched = false;
		Throwable failure = null;
		try {
			// The instance buffer is created lazily and reused; clearWorld deletes it.
			if (instanceBuffer == 0)
				instanceBuffer = GlStateManager._glGenBuffers();
			configureShader(variant);
			shaderTouched = true;
			variant.apply();
			bucket.entry.vbo.bind();
			bound = true;
			GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBuffer);
			GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, upload, GL15C.GL_STREAM_DRAW);
			// Attributes 11-13 carry the pose rows, 14 the light and rendered ids.
			for (int i = 0; i < 4; i++) {
				int attribute = 11 + i;
				GL20C.glEnableVertexAttribArray(attribute);
				if (i == 3)
					GL30C.glVertexAttribIPointer(attribute, 4, GL11C.GL_INT, INSTANCE_STRIDE, 48L);
				else
					GL20C.glVertexAttribPointer(attribute, 4, GL11C.GL_FLOAT, false, INSTANCE_STRIDE, i * 16L);
				GL33C.glVertexAttribDivisor(attribute, 1);
			}
			var draw = (VertexBufferShaftAccessor)bucket.entry.vbo;
			// Uses the VBO's own mode, index count and index type, repeated once per instance.
			GL31C.glDrawElementsInstanced(draw.stellar$getMode().asGLMode, draw.stellar$getIndexCount(),
					draw.stellar$getIndexType().asGLType, 0L, bucket.count);
			int instances = bucket.count;
			drawnCount += instances;
			// For example, 100 instances of a 24-vertex model avoid writing 100 × 24 × 54 = 129600
			// vertex bytes.
			savedBytes += (long)instances * bucket.entry.vertices * ENTITY_STRIDE;
			// Retiring before the counters and cleanup lets drawQueued tell a draw failure from a
			// cleanup failure by the bucket count.
			retire(bucket, instances);
			drawCalls++;
			instanceBytes += bytes;
		} catch (Throwable throwable) {
			failure = throwable;
		} finally {
			// Instance attributes are vertex-array state of the entry's VBO, so divisors and
			// arrays are reset to keep its later draws from reading the instance buffer.
			if (bound) {
				for (int i = 11; i <= 14; i++) {
					try {
						GL33C.glVertexAttribDivisor(i, 0);
						GL20C.glDisableVertexAttribArray(i);
					} catch (Throwable throwable) {
						failure = mergeFailure(failure, throwable);
					}
				}
			}
			if (shaderTouched) {
				try {
					variant.clear();
				} catch (Throwable throwable) {
					failure = mergeFailure(failure, throwable);
				}
			}
			try {
				GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
				GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, readFramebuffer);
				ProgramManager.glUseProgram(program);
				GlStateManager._activeTexture(texture);
				GlStateManager._glBindVertexArray(vao);
				GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, arrayBuffer);
				BufferUploader.invalidate();
			} catch (Throwable throwable) {
				failure = mergeFailure(failure, throwable);
			}
		}
		if (failure != null)
			throw unchecked(failure);
	}

	/**
	 * The variant is applied directly rather than through setDefaultUniforms, so the matrix,
	 * colour, fog and texture uniforms it declares are copied from RenderSystem here.
	 */
	private static void configureShader(ShaderInstance shader) {
		if (shader.MODEL_VIEW_MATRIX != null)
			shader.MODEL_VIEW_MATRIX.set(RenderSystem.getModelViewMatrix());
		if (shader.PROJECTION_MATRIX != null)
			shader.PROJECTION_MATRIX.set(RenderSystem.getProjectionMatrix());
		if (shader.COLOR_MODULATOR != null)
			shader.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
		if (shader.FOG_START != null)
			shader.FOG_START.set(RenderSystem.getShaderFogStart());
		if (shader.FOG_END != null)
			shader.FOG_END.set(RenderSystem.getShaderFogEnd());
		if (shader.FOG_COLOR != null)
			shader.FOG_COLOR.set(RenderSystem.getShaderFogColor());
		if (shader.TEXTURE_MATRIX != null)
			shader.TEXTURE_MATRIX.set(RenderSystem.getTextureMatrix());
		RenderSystem.setupShaderLights(shader);
	}

	/**
	 * Pre-checks the budget, then repeatedly tries to reserve within the model-count and geometry
	 * caps, evicting the least-recently-used entry after each failure. It returns null once
	 * nothing more can be evicted.
	 */
	private static RenderResourceBudget.BuildTicket reserveBuild(long bytes, long scratchBytes) {
		if (!RenderResourceBudget.canStartBuild(bytes, bytes, scratchBytes))
			return null;
		do {
			if (MODELS.size() < MAX_MODELS && geometryBytes + bytes * 2L <= MAX_GEOMETRY_BYTES) {
				var ticket = RenderResourceBudget.tryBuild(bytes, bytes, scratchBytes);
				if (ticket != null)
					return ticket;
			}
		} while (evictOldest(null));
		return null;
	}

	/**
	 * Grows by doubling, from a 64-byte minimum, up to 16 MiB; e.g. capacity 6400 with 6464
	 * required becomes 12800. Old contents are not copied, since the buffer is refilled on every
	 * draw.
	 */
	private static boolean ensureUploadCapacity(int requiredBytes, Entry protectedEntry) {
		if (upload != null && upload.capacity() >= requiredBytes)
			return true;
		int capacity = growCapacity(upload == null ? 0 : upload.capacity(), requiredBytes, 16 * 1024 * 1024,
				INSTANCE_STRIDE);
		// The capacity is charged as both GPU and CPU bytes, and the entry being queued is
		// shielded from eviction.
		var replacementBudget = tryRetainWithEviction(capacity, capacity, protectedEntry);
		if (replacementBudget == null)
			return false;
		ByteBuffer replacement;
		// The new buffer is allocated before the old one is freed, and its lease is released if
		// allocation throws, so a failure leaves the old buffer and lease in place.
		try {
			replacement = MemoryUtil.memAlloc(capacity);
		} catch (Throwable throwable) {
			replacementBudget.close();
			throw throwable;
		}
		if (upload != null)
			MemoryUtil.memFree(upload);
		if (uploadBudget != null)
			uploadBudget.close();
		upload = replacement;
		uploadBudget = replacementBudget;
		return true;
	}

	private static RenderResourceBudget.Lease tryRetainWithEviction(long gpuBytes, long cpuBytes,
			Entry protectedEntry) {
		var limits = StellarClientConfig.renderBudget();
		// Requests larger than the configured retained limits fail at once instead of evicting the
		// whole cache first.
		if (gpuBytes < 0L || cpuBytes < 0L || gpuBytes > limits.retainedGpuBytes()
				|| cpuBytes > limits.retainedCpuBytes())
			return null;
		while (true) {
			var lease = RenderResourceBudget.tryRetain(gpuBytes, cpuBytes);
			if (lease != null)
				return lease;
			if (!evictOldest(protectedEntry))
				return null;
		}
	}

	/**
	 * Picks the entry with the smallest lastUsedFrame and skips the protected entry, entries with
	 * undrawn instances, and entries used this or the previous frame (at frame 50, one last used
	 * at 49 stays and one at 48 may go).
	 */
	private static boolean evictOldest(Entry protectedEntry) {
		BakedModel victimModel = null;
		Entry victim = null;
		for (var candidate : MODELS.entrySet()) {
			var entry = candidate.getValue();
			if (entry == protectedEntry || isPending(entry) || entry.lastUsedFrame >= frame - 1)
				continue;
			if (victim == null || entry.lastUsedFrame < victim.lastUsedFrame) {
				victimModel = candidate.getKey();
				victim = entry;
			}
		}
		if (victim == null)
			return false;
		MODELS.remove(victimModel);
		// Every bucket built on the evicted entry is closed so that its int accounting and lease
		// are released too.
		for (var queues : OWNERS.values())
			for (var queue : queues.values()) {
				var bucket = queue.buckets.remove(victim);
				if (bucket != null)
					bucket.close();
			}
		geometryBytes -= victim.bytes * 2L;
		victim.close();
		return true;
	}

	private static boolean isPending(Entry entry) {
		for (var queues : OWNERS.values())
			for (var queue : queues.values()) {
				var bucket = queue.buckets.get(entry);
				if (bucket != null && bucket.count != 0)
					return true;
			}
		return false;
	}

	/**
	 * Keeps at most 512 rejected models, dropping the oldest first; re-adding a known model leaves
	 * the order unchanged.
	 */
	private static void cacheRejected(BakedModel model) {
		if (REJECTED_MODELS.put(model, Boolean.TRUE) != null)
			return;
		REJECTED_ORDER.addLast(model);
		while (REJECTED_MODELS.size() > MAX_REJECTED_MODELS)
			REJECTED_MODELS.remove(REJECTED_ORDER.removeFirst());
	}

	/**
	 * One bucket's failure does not stop the others from replaying; all failures are merged and
	 * thrown once at the end.
	 */
	private static void replayRemaining(Queue queue) {
		Throwable failure = null;
		for (var bucket : queue.buckets.values()) {
			if (bucket.count == 0)
				continue;
			try {
				markSprites(bucket);
			} catch (Throwable throwable) {
				failure = mergeFailure(failure, throwable);
			}
			try {
				replay(bucket);
			} catch (Throwable throwable) {
				failure = mergeFailure(failure, throwable);
			}
		}
		if (failure != null)
			throw unchecked(failure);
	}

	/**
	 * Sodium animates only sprites marked active, and instanced or replayed vertices never pass
	 * through the consumer that would mark them.
	 */
	private static void markSprites(Bucket bucket) {
		for (var sprite : bucket.entry.sprites) {
			SpriteUtil.INSTANCE.markSpriteActive(sprite);
		}
	}

	/**
	 * Replays in chunks of at most 8 MiB, e.g. a 24-vertex model (1296 bytes) replays 6472
	 * instances per chunk. A chunk that fails without retiring anything ends the loop, so it
	 * cannot spin forever.
	 */
	private static void replay(Bucket bucket) {
		int bytesPerInstance = bucket.entry.vertices * ENTITY_STRIDE;
		Throwable failure = null;
		while (bucket.count != 0) {
			int chunkInstances = Math.min(bucket.count, Math.max(1, MAX_REPLAY_BYTES / bytesPerInstance));
			int before = bucket.count;
			try {
				replayChunk(bucket, chunkInstances, bytesPerInstance);
			} catch (Throwable throwable) {
				failure = mergeFailure(failure, throwable);
				if (bucket.count != before)
					continue;
				break;
			}
		}
		if (failure != null)
			throw unchecked(failure);
	}

	/**
	 * Re-transforms the baked vertices of the first instances in the bucket on the CPU and draws
	 * them with the active shader. The bucket is only retired after the draw succeeds.
	 */
	private static void replayChunk(Bucket bucket, int instances, int bytesPerInstance) {
		var source = bucket.entry.data;
		var position = new Vector3f();
		var normal = new Vector3f();
		var tangent = new Vector3f();
		int chunkBytes = instances * bytesPerInstance;
		ByteBufferBuilder backing = null;
		ByteBufferBuilder.Result result = null;
		MeshData mesh = null;
		ShaderInstance shader = null;
		boolean shaderTouched = false;
		Throwable failure = null;
		try {
			backing = new ByteBufferBuilder(Math.max(256, chunkBytes));
			long destination = backing.reserve(chunkBytes);
			for (int instance = 0; instance < instances; instance++) {
				int dataOffset = bucket.start + instance * 16;
				var pose = readPose(bucket.data, dataOffset);
				// The uniform scale is the length of the pose's first column; supportsPose
				// guaranteed that dividing by it leaves a pure rotation for normals and tangents.
				float inverseScale = 1.0F / (float)Math.sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01()
						+ pose.m02() * pose.m02());
				var rotation = new Matrix3f(pose).scale(inverseScale);
				for (int vertex = 0; vertex < bucket.entry.vertices; vertex++) {
					int sourceOffset = vertex * ENTITY_STRIDE;
					long target = destination + (long)instance * bytesPerInstance + sourceOffset;
					MemoryUtil.memCopy(MemoryUtil.memAddress(source) + sourceOffset, target, ENTITY_STRIDE);
					// The position gets the full pose including translation, while normals and
					// tangents only get the rotation.
					pose.transformPosition(source.getFloat(sourceOffset), source.getFloat(sourceOffset + 4),
							source.getFloat(sourceOffset + 8), position);
					MemoryUtil.memPutFloat(target, position.x);
					MemoryUtil.memPutFloat(target + 4, position.y);
					MemoryUtil.memPutFloat(target + 8, position.z);
					int packedNormal = source.getInt(sourceOffset + 32);
					rotation.transform(NormI8.unpackX(packedNormal), NormI8.unpackY(packedNormal),
							NormI8.unpackZ(packedNormal), normal);
					normal.normalize();
					MemoryUtil.memPutInt(target + 32, NormI8.pack(normal.x, normal.y, normal.z));
					int packedTangent = source.getInt(sourceOffset + 50);
					rotation.transform(NormI8.unpackX(packedTangent), NormI8.unpackY(packedTangent),
							NormI8.unpackZ(packedTangent), tangent);
					tangent.normalize();
					MemoryUtil.memPutInt(target + 50,
							net.irisshaders.iris.vertices.NormI8.pack(tangent.x, tangent.y, tangent.z,
							net.irisshaders.iris.vertices.NormI8.unpackW(packedTangent)));
					int instanceLight = bucket.data[dataOffset + 12];
					int bakedLight = source.getInt(sourceOffset + 28);
					// Block light (low half) and sky light (high half) take the larger of the
					// instance and baked values, with the low 4 bits dropped; e.g. instance
					// 0x00F000A0 and baked 0 give 0x00F000A0.
					int mergedLight = Math.max(instanceLight & 0xFFF0, bakedLight & 0xFFF0)
							| (Math.max(instanceLight >>> 16 & 0xFFF0, bakedLight >>> 16 & 0xFFF0) << 16);
					MemoryUtil.memPutInt(target + 28, mergedLight);
					// The three ids stored by Bucket.add overwrite the baked values at offsets 36,
					// 38 and 40.
					MemoryUtil.memPutShort(target + 36, (short)bucket.data[dataOffset + 13]);
					MemoryUtil.memPutShort(target + 38, (short)bucket.data[dataOffset + 14]);
					MemoryUtil.memPutShort(target + 40, (short)bucket.data[dataOffset + 15]);
				}
			}
			result = backing.build();
			if (result == null)
				throw new IllegalStateException("Empty chute replay buffer");
			int vertices = Math.multiplyExact(bucket.entry.vertices, instances);
			var mode = VertexFormat.Mode.QUADS;
			mesh = new MeshData(result, new MeshData.DrawState(IrisVertexFormats.ENTITY, vertices,
					mode.indexCount(vertices), mode, VertexFormat.IndexType.least(vertices)));
			// The MeshData now owns the build result, so finally must not close it again.
			result = null;
			shader = RenderSystem.getShader();
			if (shader == null)
				throw new IllegalStateException("No active shader for chute replay");
			shader.setDefaultUniforms(mode, RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(),
					Minecraft.getInstance().getWindow());
			shaderTouched = true;
			shader.apply();
			var toDraw = mesh;
			// BufferUploader.draw takes the mesh, so the mesh field is cleared first to keep
			// finally from closing it.
			mesh = null;
			BufferUploader.draw(toDraw);
			fallbackCount += instances;
			retire(bucket, instances);
		} catch (Throwable throwable) {
			failure = throwable;
		} finally {
			if (shaderTouched)
				try {
					shader.clear();
				} catch (Throwable throwable) {
					failure = mergeFailure(failure, throwable);
				}
			if (mesh != null)
				try {
					mesh.close();
				} catch (Throwable throwable) {
					failure = mergeFailure(failure, throwable);
				}
			if (result != null)
				try {
					result.close();
				} catch (Throwable throwable) {
					failure = mergeFailure(failure, throwable);
				}
			if (backing != null)
				try {
					backing.close();
				} catch (Throwable throwable) {
					failure = mergeFailure(failure, throwable);
				}
		}
		if (failure != null)
			throw unchecked(failure);
	}

	private static void retire(Bucket bucket, int instances) {
		pending -= instances;
		bucket.retire(instances);
	}

	/**
	 * Doubles the old size (or starts at the minimum), never returns less than required unless
	 * that exceeds the maximum, and clamps to the maximum; e.g. 1024 ints needing 1040 grows to
	 * 2048.
	 */
	private static int growCapacity(int oldCapacity, int requiredCapacity, int maxCapacity, int minimumCapacity) {
		long capacity = Math.max(minimumCapacity, oldCapacity == 0 ? minimumCapacity : oldCapacity * 2L);
		capacity = Math.max(capacity, requiredCapacity);
		return (int)Math.min(maxCapacity, capacity);
	}

	/**
	 * Keeps the first failure and attaches later ones as suppressed, skipping identical objects
	 * because a throwable cannot suppress itself.
	 */
	private static Throwable mergeFailure(Throwable first, Throwable next) {
		if (first == null)
			return next;
		if (first != next)
			first.addSuppressed(next);
		return first;
	}

	/**
	 * Errors are thrown from here directly; checked throwables are wrapped so callers can write
	 * throw unchecked(x).
	 */
	private static RuntimeException unchecked(Throwable throwable) {
		if (throwable instanceof RuntimeException runtime)
			return runtime;
		if (throwable instanceof Error error)
			throw error;
		return new RuntimeException(throwable);
	}

	/**
	 * Accepts only finite affine poses with a positive determinant whose normal matrix is a
	 * rotation equal to the pose's 3×3 divided by one scale. A rotation scaled by 0.5 passes, but
	 * a scale of (0.5, 1, 1) fails, because its other columns come out doubled.
	 */
	private static boolean supportsPose(PoseStack.Pose pose) {
		var p = pose.pose();
		var n = pose.normal();
		if (!p.isFinite() || !n.isFinite() || p.m03() != 0.0F || p.m13() != 0.0F || p.m23() != 0.0F || p.m33() != 1.0F
				|| p.determinant3x3() <= 0.00000001F)
			return false;
		float scale = (float)Math.sqrt(p.m00() * p.m00() + p.m01() * p.m01() + p.m02() * p.m02());
		if (Math.abs(n.determinant() - 1.0F) > 0.001F)
			return false;
		for (int col = 0; col < 3; col++)
			for (int row = 0; row < 3; row++)
				if (Math.abs(p.get(col, row) / scale - n.get(col, row)) > 0.0001F)
					return false;
		return true;
	}

	/**
	 * Always returns false, so callers can count the reason and decline in one return statement.
	 */
	private static boolean reject(Rejection reason) {
		REJECTIONS[reason.ordinal()]++;
		return false;
	}

	/**
	 * Logs the counters only if something was queued or rejected, then zeroes them, so each line
	 * covers the time since the previous log.
	 */
	public static void logDiagnostics() {
		var reasons = new EnumMap<Rejection, Long>(Rejection.class);
		for (var reason : Rejection.values())
			if (REJECTIONS[reason.ordinal()] != 0)
				reasons.put(reason, REJECTIONS[reason.ordinal()]);
		if (queuedCount == 0 && reasons.isEmpty())
			return;
		StellarCreateOptimization.LOGGER.info(
				"Shared item GPU instances/30s: queued={}, depotQueued={}, drawn={}, builds={}, draws={}, instanceBytes={}, avoidedVertexBytes={}, lateFallback={}, rejected={}",
				queuedCount, depotQueuedCount, drawnCount, builds, drawCalls, instanceBytes, savedBytes, fallbackCount,
				reasons);
		fallbackCount = 0;
		savedBytes = 0;
		instanceBytes = 0;
		drawCalls = 0;
		builds = 0;
		drawnCount = 0;
		depotQueuedCount = 0;
		queuedCount = 0;
		Arrays.fill(REJECTIONS, 0L);
	}

	/**
	 * Re-posts itself to the render thread when called elsewhere, because it deletes GL objects.
	 * Besides freeing every bucket, entry and buffer, it is the only place that re-enables
	 * instancing.
	 */
	public static void clearWorld() {
		if (!RenderSystem.isOnRenderThread()) {
			RenderSystem.recordRenderCall(ChuteItemInstanceCache::clearWorld);
			return;
		}
		for (var queues : OWNERS.values())
			for (var queue : queues.values())
				for (var bucket : queue.buckets.values())
					bucket.close();
		for (var entry : MODELS.values())
			entry.close();
		MODELS.clear();
		REJECTED_MODELS.clear();
		REJECTED_ORDER.clear();
		OWNERS.clear();
		queueCount = 0;
		if (instanceBuffer != 0)
			GlStateManager._glDeleteBuffers(instanceBuffer);
		if (upload != null)
			MemoryUtil.memFree(upload);
		if (uploadBudget != null)
			uploadBudget.close();
		instanceBuffer = 0;
		upload = null;
		uploadBudget = null;
		// Clearing the variant makes the next render call prepare the shader again.
		variant = null;
		lastConsumer = null;
		lastQueue = null;
		ChuteItemRenderScope.clear();
		capturing = false;
		pending = 0;
		queueInts = 0;
		newModelAttempts = 0;
		geometryBytes = 0;
		frame = 0;
		disabled = false;
	}

	/**
	 * Inverse of Bucket.add: the Matrix4f arguments are column-major, with the translation taken
	 * from ints 3, 7 and 11 and the bottom row fixed to 0,0,0,1 as supportsPose required.
	 */
	private static Matrix4f readPose(int[] data, int offset) {
		return new Matrix4f(
				Float.intBitsToFloat(data[offset]), Float.intBitsToFloat(data[offset + 1]),
				Float.intBitsToFloat(data[offset + 2]), 0.0F,
				Float.intBitsToFloat(data[offset + 4]), Float.intBitsToFloat(data[offset + 5]),
				Float.intBitsToFloat(data[offset + 6]), 0.0F,
				Float.intBitsToFloat(data[offset + 8]), Float.intBitsToFloat(data[offset + 9]),
				Float.intBitsToFloat(data[offset + 10]), 0.0F,
				Float.intBitsToFloat(data[offset + 3]), Float.intBitsToFloat(data[offset + 7]),
				Float.intBitsToFloat(data[offset + 11]), 1.0F);
	}

	/**
	 * Geometry baked for one model, shared by every queue. The VBO serves instanced draws and the
	 * CPU copy serves replay; lastUsedFrame drives LRU eviction.
	 */
	private static final class Entry implements AutoCloseable {
		private final VertexBuffer vbo;
		private final ByteBuffer data;
		private final int vertices;
		private final TextureAtlasSprite[] sprites;
		private final long bytes;
		private final RenderResourceBudget.Lease budget;
		private long lastUsedFrame;

		private Entry(VertexBuffer vbo, ByteBuffer data, int vertices, TextureAtlasSprite[] sprites, long bytes,
				RenderResourceBudget.Lease budget) {
			this.vbo = vbo;
			this.data = data;
			this.vertices = vertices;
			this.sprites = sprites;
			this.bytes = bytes;
			this.budget = budget;
			lastUsedFrame = frame;
		}

		@Override
		public void close() {
			try {
				vbo.close();
			} finally {
				try {
					MemoryUtil.memFree(data);
				} finally {
					budget.close();
				}
			}
		}
	}

	/**
	 * Per owner and RenderType, one Bucket per baked Entry, plus per-pass counts of how often each
	 * model was seen.
	 */
	private static final class Queue {
		private final Map<Entry, Bucket> buckets = new IdentityHashMap<>();
		private final Map<BakedModel, Integer> admissions = new IdentityHashMap<>();
		private long lastTouchedFrame = frame;

		// A model is only instanced once it has been seen often enough in the same pass.
		private boolean shouldInstance(BakedModel model) {
			// The first four sightings of a model in a pass return false and draw normally; the
			// fifth and later are instanced. Once 512 models are tracked, untracked models stay at
			// zero for the rest of the pass.
			int seen = admissions.getOrDefault(model, 0);
			if (seen < DIRECT_INSTANCES_PER_PASS) {
				if (seen != 0 || admissions.size() < MAX_TRACKED_MODELS_PER_QUEUE)
					admissions.put(model, seen + 1);
				return false;
			}
			return true;
		}

		private void resetAdmissions() {
			admissions.clear();
		}

		private boolean hasPending() {
			for (var bucket : buckets.values())
				if (bucket.count != 0)
					return true;
			return false;
		}

		private void close() {
			for (var bucket : buckets.values())
				bucket.close();
			buckets.clear();
			admissions.clear();
		}
	}

	/**
	 * Instances are appended at start + count × 16 and retired from the front, so start marks the
	 * oldest undrawn instance.
	 */
	private static final class Bucket implements AutoCloseable {
		private final Entry entry;
		// 16 ints per instance: a 3x4 pose, the light and the rendered entity, block entity and item ids.
		private int[] data = new int[0];
		private RenderResourceBudget.Lease dataBudget;
		private int start;
		private int count;

		private Bucket(Entry entry) {
			this.entry = entry;
		}

		/**
		 * Compacts in place when retired space at the front makes room; e.g. with 1024 ints, start
		 * 800 and count 14, the 240 ints needed fit after moving them to 0. Otherwise it grows
		 * within MAX_QUEUE_INTS and a CPU lease.
		 */
		private boolean ensureCapacity() {
			int required = start + count * 16 + 16;
			if (required <= data.length)
				return true;
			if (start != 0 && count * 16 + 16 <= data.length) {
				System.arraycopy(data, start, data, 0, count * 16);
				start = 0;
				return true;
			}
			int capacity = growCapacity(data.length, count * 16 + 16, 4 * 1024 * 1024, 1024);
			if (capacity <= data.length || queueInts + capacity - data.length > MAX_QUEUE_INTS)
				return false;
			// Four bytes per int are leased; this bucket's own entry is shielded from the eviction
			// the lease may trigger.
			var replacementBudget = tryRetainWithEviction(0L, capacity * 4L, entry);
			if (replacementBudget == null)
				return false;
			int[] replacement;
			try {
				replacement = new int[capacity];
				System.arraycopy(data, start, replacement, 0, count * 16);
			} catch (Throwable throwable) {
				replacementBudget.close();
				throw throwable;
			}
			queueInts += capacity - data.length;
			if (dataBudget != null)
				dataBudget.close();
			dataBudget = replacementBudget;
			data = replacement;
			start = 0;
			return true;
		}

		/**
		 * For each pose column 0–2, the three rotation/scale values come first, then that column's
		 * index into the translation, so each vec4 attribute carries one column plus one
		 * translation component.
		 */
		private void add(Matrix4f pose, int light) {
			int offset = start + count * 16;
			for (int col = 0; col < 3; col++) {
				for (int row = 0; row < 3; row++)
					data[offset + col * 4 + row] = Float.floatToRawIntBits(pose.get(col, row));
				data[offset + col * 4 + 3] = Float.floatToRawIntBits(pose.get(3, col));
			}
			var state = CapturedRenderingState.INSTANCE;
			data[offset + 12] = light;
			// Ids are masked to 16 bits because replay writes them back as shorts.
			data[offset + 13] = state.getCurrentRenderedEntity() & 0xFFFF;
			data[offset + 14] = state.getCurrentRenderedBlockEntity() & 0xFFFF;
			data[offset + 15] = state.getCurrentRenderedItem() & 0xFFFF;
			count++;
		}

		private void retire(int instances) {
			if (instances < 0 || instances > count)
				throw new IllegalArgumentException("Invalid chute instance retirement");
			// When the bucket empties, start returns to 0 so later appends reuse the array from
			// the front.
			start += instances * 16;
			count -= instances;
			if (count == 0)
				start = 0;
		}

		@Override
		public void close() {
			queueInts -= data.length;
			if (dataBudget != null)
				dataBudget.close();
		}
	}
}
