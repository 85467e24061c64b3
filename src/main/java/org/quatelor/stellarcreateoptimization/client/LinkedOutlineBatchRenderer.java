/*
 * Collects the outline boxes for a frame between begin and end. If they differ from the last
 * committed list, each box is baked into cached per-box vertex bytes, and the bytes are
 * concatenated into one uploaded buffer that render draws with a camera-relative translation. All
 * state is static and shared. Cache keys and entries carry shader and cache generation numbers, so
 * bumping either one orphans older geometry. The expected order is begin, then add or prewarm,
 * then end, then render. hide stops drawing but keeps baked geometry and the buffer, while clear
 * resets everything.
 */
package org.quatelor.stellarcreateoptimization.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.createmod.catnip.outliner.AABBOutline;
import net.createmod.catnip.render.PonderRenderTypes;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.BufferBuilderFormatAccessor;

/**
 * Draws all logistical-network block outlines into one persistent vanilla
 * VertexBuffer.
 *
 * Geometry is baked against a reusable ByteBufferBuilder and cached by exact
 * box bounds. A stationary frame only translates the already-resident vertex
 * buffer by the current camera-relative offset, so camera rotation and short
 * movement never rebuild geometry. The VertexBuffer is rebuilt when visible
 * geometry changes (throttled by the configured rebuild interval), the vertex
 * layout changes, or camera movement requires rebasing around a new local
 * origin; invalidations force an immediate rebuild. Resource and shader-pack
 * changes also bump an internal shader generation so cached geometry cannot
 * survive a shader switch.
 */
public final class LinkedOutlineBatchRenderer {
	private static final int INITIAL_BUFFER_SIZE = 2 * 1024 * 1024;
	private static final int BOX_BUFFER_SIZE = 16 * 1024;
	/**
	 * The distance check in begin compares squared distances, so the origin is rebased once the
	 * player is more than 1024 blocks away (1,048,576 squared).
	 */
	private static final int REBASE_DISTANCE = 1024;
	private static final float LINE_WIDTH = 1 / 32f;
	/**
	 * Boxes from LogisticallyLinkedClientOutlines are shrunk by this same amount before add, so
	 * the writer's expansion brings them back to the shape's bounds.
	 */
	private static final float BOX_EXPANSION = 1 / 128f;

	private static final ByteBufferBuilder BUILDER = new ByteBufferBuilder(INITIAL_BUFFER_SIZE);
	private static final ByteBufferBuilder BOX_BUILDER = new ByteBufferBuilder(BOX_BUFFER_SIZE);
	/**
	 * Only used to build an empty probe each frame, so it can stay tiny.
	 */
	private static final ByteBufferBuilder FORMAT_PROBE_BUILDER = new ByteBufferBuilder(256);
	private static final OutlineGeometryWriter GEOMETRY_WRITER = new OutlineGeometryWriter();
	/**
	 * Boxes gathered since the current begin, compared in end against the list that was last
	 * committed.
	 */
	private static final List<AABB> COLLECTED_BOXES = new ArrayList<>();
	/**
	 * The committed list that rebuildBuffer bakes and concatenates.
	 */
	private static final List<AABB> VISIBLE_BOXES = new ArrayList<>();
	/**
	 * Access order: each get moves an entry to the tail, so trimGeometryCache, which removes from
	 * the head, evicts the least recently used boxes first.
	 */
	private static final Map<GeometryKey, GeometryEntry> GEOMETRY_CACHE =
		new LinkedHashMap<>(128, .75f, true);
	/**
	 * Insertion-ordered and deduplicated by exact bounds, so prewarming bakes boxes in the order
	 * they were first queued.
	 */
	private static final Map<BoxKey, AABB> PREWARM_QUEUE = new LinkedHashMap<>();
	/**
	 * Resolved once when the class loads; it is null when Iris is not present.
	 */
	private static final Method IRIS_CURRENT_PACK_NAME = findIrisCurrentPackName();

	private static VertexBuffer vertexBuffer;
	private static VertexLayout activeLayout;
	/**
	 * The layout the current vertexBuffer was uploaded with; render refuses to draw when it no
	 * longer matches activeLayout.
	 */
	private static VertexLayout vertexBufferLayout;
	private static ClientLevel level;
	private static UUID frequency;
	/**
	 * Baked vertices are stored relative to this block, which keeps the float coordinates small
	 * near the player.
	 */
	private static BlockPos bufferOrigin = BlockPos.ZERO;
	private static int colour;
	private static long shaderGeneration = 1;
	private static long cacheGeneration = 1;
	/**
	 * Zero means no valid upload, because nextGeneration never yields zero.
	 */
	private static long vertexBufferGeneration;
	/**
	 * Sentinel meaning that no rebuild has happened yet, which makes shouldRebuild return true.
	 */
	private static long lastRebuildTick = Long.MIN_VALUE;
	private static String shaderPackName;
	private static boolean shaderStateKnown;
	private static boolean shaderPackActive;
	private static boolean collecting;
	private static boolean enabled;
	private static boolean active;
	private static boolean dirty;
	private static boolean forceRebuild;

	private LinkedOutlineBatchRenderer() {}

	/**
	 * Starts a collection frame. Cached geometry is kept unless the level or frequency changed or
	 * the origin must move. Example: with the origin at (0,64,0) and the player at (1100,64,0),
	 * distSqr is 1,210,000, which exceeds 1,048,576, so the origin rebases and all baked vertices
	 * are invalidated because they were relative to the old origin.
	 */
	public static void begin(ClientLevel clientLevel, UUID heldFrequency, BlockPos playerPos,
	                         int outlineColour) {
		COLLECTED_BOXES.clear();
		colour = outlineColour;
		collecting = true;
		enabled = true;

		boolean contextChanged = level != clientLevel || !Objects.equals(frequency, heldFrequency);
		boolean originTooFar = bufferOrigin.distSqr(playerPos) > (double) REBASE_DISTANCE * REBASE_DISTANCE;
		if (!contextChanged && !originTooFar) return;

		level = clientLevel;
		frequency = heldFrequency;
		bufferOrigin = playerPos.immutable();
		invalidateGeometry(false, false);
	}

	public static void add(AABB bounds) {
		if (collecting) COLLECTED_BOXES.add(bounds);
	}

	/**
	 * Before the first render, activeLayout is null, so isGeometryCached is false and every box is
	 * queued. For a duplicate key, putIfAbsent keeps the first bounds.
	 */
	public static void prewarm(AABB bounds) {
		if (!collecting) return;
		BoxKey key = BoxKey.from(bounds);
		if (!isGeometryCached(key)) PREWARM_QUEUE.putIfAbsent(key, bounds);
	}

	/**
	 * Advances on every invalidation, so a caller holding an older value can tell the cache was
	 * reset.
	 */
	public static long cacheGeneration() {
		return cacheGeneration;
	}

	/**
	 * The comparison is order-sensitive: the same boxes in a different order still count as a
	 * change and mark the buffer dirty. When nothing changed, the existing buffer is reused
	 * untouched.
	 */
	public static void end() {
		if (!collecting) return;
		collecting = false;
		active = !COLLECTED_BOXES.isEmpty();

		if (sameGeometry(COLLECTED_BOXES, VISIBLE_BOXES)) return;

		VISIBLE_BOXES.clear();
		VISIBLE_BOXES.addAll(COLLECTED_BOXES);
		dirty = true;
	}

	/**
	 * VISIBLE_BOXES, the cache and the vertex buffer survive, so a later frame with the same boxes
	 * draws again without rebuilding.
	 */
	public static void hide() {
		collecting = false;
		enabled = false;
		active = false;
		COLLECTED_BOXES.clear();
		PREWARM_QUEUE.clear();
	}

	public static void clear() {
		hide();
		VISIBLE_BOXES.clear();
		GEOMETRY_CACHE.clear();
		PREWARM_QUEUE.clear();
		level = null;
		frequency = null;
		bufferOrigin = BlockPos.ZERO;
		shaderStateKnown = false;
		activeLayout = null;
		vertexBufferLayout = null;
		// Advancing both generations means no key or entry built before the reset can match
		// afterwards.
		shaderGeneration = nextGeneration(shaderGeneration);
		cacheGeneration = nextGeneration(cacheGeneration);
		vertexBufferGeneration = 0;
		lastRebuildTick = Long.MIN_VALUE;
		dirty = false;
		forceRebuild = false;
		closeBuffer();
	}

	/**
	 * Resetting shaderStateKnown makes the next render re-read the shader pack as a fresh
	 * baseline. Passing true for the second argument also drops activeLayout, so it is re-probed.
	 */
	public static void onResourceReload() {
		shaderStateKnown = false;
		invalidateGeometry(true, true);
	}

	public static void render(RenderLevelStageEvent event) {
		// Draw once per frame, at the after-particles stage.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		// Runs even while disabled, so shader changes made while hidden are still seen.
		refreshShaderState();
		if (!enabled) return;

		RenderType renderType = PonderRenderTypes.outlineSolid();
		// The format is re-probed every frame, so a format switch is adopted before any stale
		// bytes are concatenated.
		VertexLayout layout = probeLayout(renderType);

		if (activeLayout == null) {
			activeLayout = layout;
		} else if (!activeLayout.matches(layout)) {
			adoptLayout(layout);
		}

		// Prewarming runs before the active check, so queued boxes keep baking on frames with
		// nothing to draw.
		prewarmGeometry(renderType, activeLayout);
		if (!active) return;

		long gameTime = level == null ? 0 : level.getGameTime();
		if (dirty && shouldRebuild(gameTime)) rebuildBuffer(renderType, activeLayout, gameTime);
		// No buffer exists, for example after a failed rebuild, so the frame is skipped; dirty
		// stays set and the next frame retries.
		if (vertexBuffer == null || vertexBuffer.isInvalid()) return;
		// The buffer was built for an older generation or another layout, so everything is
		// invalidated and the draw waits for a forced rebuild.
		if (vertexBufferGeneration != cacheGeneration || vertexBufferLayout == null ||
			!vertexBufferLayout.matches(activeLayout)) {
			invalidateGeometry(false, false);
			return;
		}

		PoseStack poseStack = event.getPoseStack();
		Vec3 camera = event.getCamera().getPosition();
		// The components are copied into locals before setShaderColor runs, so the restore below
		// uses the colour from before this draw.
		float[] previousColour = RenderSystem.getShaderColor();
		float previousRed = previousColour[0];
		float previousGreen = previousColour[1];
		float previousBlue = previousColour[2];
		float previousAlpha = previousColour[3];

		poseStack.pushPose();
		// Example: with the origin at (100,64,0) and the camera at (98.5,65,2), the buffer is
		// translated by (1.5,-1,-2).
		poseStack.translate(bufferOrigin.getX() - camera.x, bufferOrigin.getY() - camera.y,
			bufferOrigin.getZ() - camera.z);
		renderType.setupRenderState();
		// Vertices are baked white, so this tint gives the final colour. For example, 0x33AAFF
		// gives red 0.2, green about 0.667 and blue 1.0. Alpha is forced to 1 and the top byte of
		// colour is ignored.
		RenderSystem.setShaderColor((colour >> 16 & 255) / 255f, (colour >> 8 & 255) / 255f,
			(colour & 255) / 255f, 1);

		ShaderInstance shader = RenderSystem.getShader();
		if (shader != null) {
			Matrix4f modelView = new Matrix4f(event.getModelViewMatrix()).mul(poseStack.last().pose());
			vertexBuffer.bind();
			vertexBuffer.drawWithShader(modelView, event.getProjectionMatrix(), shader);
			VertexBuffer.unbind();
		}

		RenderSystem.setShaderColor(previousRed, previousGreen, previousBlue, previousAlpha);
		renderType.clearRenderState();
		poseStack.popPose();
	}

	/**
	 * Copies each visible box's cached bytes end to end into BUILDER and sums their vertex counts,
	 * then uploads them as one mesh. An empty list marks the buffer clean without touching
	 * vertexBuffer.
	 */
	private static void rebuildBuffer(RenderType renderType, VertexLayout layout, long gameTime) {
		if (VISIBLE_BOXES.isEmpty()) {
			dirty = false;
			forceRebuild = false;
			lastRebuildTick = gameTime;
			return;
		}

		int vertexCount = 0;
		for (AABB visibleBox : VISIBLE_BOXES) {
			BoxKey key = BoxKey.from(visibleBox);
			GeometryEntry geometry = getOrBakeGeometry(key, visibleBox, renderType, layout);
			// A null result means the bake saw a different layout and adoptLayout already
			// invalidated everything. The bytes reserved so far are discarded, and dirty stays
			// set.
			if (geometry == null) {
				BUILDER.clear();
				return;
			}
			// A stale entry, or bytes that are not a whole number of vertices, drops this entry
			// and forces a full invalidation instead of uploading a mismatched mesh.
			if (!geometry.matches(layout, shaderGeneration, cacheGeneration) ||
				geometry.vertices().length % layout.stride() != 0) {
				GEOMETRY_CACHE.remove(geometryKey(key, layout));
				BUILDER.clear();
				invalidateGeometry(false, false);
				return;
			}

			PREWARM_QUEUE.remove(key);
			// reserve returns a native address; it is wrapped as a ByteBuffer of exactly the
			// entry's length and filled with the cached bytes.
			MemoryUtil.memByteBuffer(BUILDER.reserve(geometry.vertices().length),
				geometry.vertices().length).put(geometry.vertices());
			// Example: a 1152-byte entry with a 48-byte stride adds 24 vertices.
			vertexCount += geometry.vertices().length / layout.stride();
		}

		ByteBufferBuilder.Result result = BUILDER.build();
		// build returns null when nothing was reserved, and dirty remains set.
		if (result == null) return;

		// The index count comes from the draw mode, and IndexType.least picks the smallest index
		// type that can address vertexCount vertices.
		MeshData rendered = new MeshData(result, new MeshData.DrawState(layout.format(), vertexCount,
			renderType.mode().indexCount(vertexCount), renderType.mode(),
			VertexFormat.IndexType.least(vertexCount)));

		VertexLayout uploadedLayout = VertexLayout.from(rendered.drawState().format());
		if (!uploadedLayout.matches(layout)) {
			rendered.close();
			adoptLayout(uploadedLayout);
			return;
		}

		// A DYNAMIC buffer is created once and reused for later uploads until it is closed or
		// becomes invalid.
		if (vertexBuffer == null || vertexBuffer.isInvalid())
			vertexBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);

		vertexBuffer.bind();
		vertexBuffer.upload(rendered);
		VertexBuffer.unbind();
		// Recording the layout and generation lets render detect a later invalidation before
		// drawing.
		vertexBufferLayout = layout;
		vertexBufferGeneration = cacheGeneration;
		dirty = false;
		forceRebuild = false;
		lastRebuildTick = gameTime;
	}

	/**
	 * Bakes at most the configured number of queued boxes per frame, spreading bake cost over
	 * several frames.
	 */
	private static void prewarmGeometry(RenderType renderType, VertexLayout layout) {
		Iterator<Map.Entry<BoxKey, AABB>> iterator = PREWARM_QUEUE.entrySet().iterator();
		int remaining = StellarClientConfig.linkedOutlines().prewarmBoxesPerFrame();

		while (remaining > 0 && iterator.hasNext()) {
			Map.Entry<BoxKey, AABB> entry = iterator.next();
			// A failed bake has already cleared the queue through adoptLayout, so the loop must
			// stop; advancing the iterator over the modified map would fail.
			if (getOrBakeGeometry(entry.getKey(), entry.getValue(), renderType, layout) == null) return;
			iterator.remove();
			remaining--;
		}
	}

	/**
	 * The key includes both generations, so entries from before an invalidation are normally not
	 * found. The matches check also discards a hit whose layout or generation differs. Each new
	 * bake is inserted and then the cache is trimmed.
	 */
	private static GeometryEntry getOrBakeGeometry(BoxKey boxKey, AABB bounds, RenderType renderType,
	                                               VertexLayout layout) {
		GeometryKey key = geometryKey(boxKey, layout);
		GeometryEntry cached = GEOMETRY_CACHE.get(key);
		if (cached != null && cached.matches(layout, shaderGeneration, cacheGeneration))
			return cached;
		if (cached != null) GEOMETRY_CACHE.remove(key);

		GeometryEntry baked = bakeGeometry(bounds, renderType, layout);
		if (baked == null) return null;

		GEOMETRY_CACHE.put(key, baked);
		trimGeometryCache();
		return baked;
	}

	private static GeometryEntry bakeGeometry(AABB bounds, RenderType renderType,
	                                          VertexLayout expectedLayout) {
		// Each bake goes through the shared BOX_BUILDER, whose memory is reused by the next build.
		BufferBuilder boxBuilder = new BufferBuilder(BOX_BUILDER, renderType.mode(), renderType.format());
		GEOMETRY_WRITER.write(new PoseStack(), boxBuilder, bounds, bufferOrigin);

		MeshData rendered = boxBuilder.buildOrThrow();
		VertexLayout actualLayout = VertexLayout.from(rendered.drawState().format());
		try {
			if (!actualLayout.matches(expectedLayout)) return null;

			ByteBuffer vertices = rendered.vertexBuffer();
			// The vertices are copied to a heap array because the builder's memory is released by
			// close and reused.
			byte[] geometry = new byte[vertices.remaining()];
			vertices.get(geometry);
			if (geometry.length % actualLayout.stride() != 0) return null;

			return new GeometryEntry(geometry, actualLayout.format(), actualLayout.stride(), shaderGeneration,
				cacheGeneration);
		} finally {
			rendered.close();
			// This runs after any return above, so a layout mismatch is always adopted even though
			// the bake returned null.
			if (!actualLayout.matches(expectedLayout)) adoptLayout(actualLayout);
		}
	}

	private static VertexLayout probeLayout(RenderType renderType) {
		// Read the format the builder would use, then close the empty build result.
		BufferBuilder probe = new BufferBuilder(FORMAT_PROBE_BUILDER, renderType.mode(), renderType.format());
		VertexLayout layout = VertexLayout.from(((BufferBuilderFormatAccessor) probe).stellar$getFormat());
		MeshData empty = probe.build();
		// build returns null when no vertices were written, which is the normal case here.
		if (empty != null) empty.close();
		return layout;
	}

	/**
	 * A forced rebuild, a missing buffer, the first build and a game time that went backwards all
	 * rebuild at once. Otherwise the throttle applies: with the last rebuild at tick 100 and an
	 * interval of 10, the next rebuild happens at tick 110 or later.
	 */
	private static boolean shouldRebuild(long gameTime) {
		if (forceRebuild || vertexBuffer == null || vertexBuffer.isInvalid() ||
			lastRebuildTick == Long.MIN_VALUE || gameTime < lastRebuildTick) return true;
		return gameTime - lastRebuildTick >= StellarClientConfig.linkedOutlines().rebuildIntervalTicks();
	}

	/**
	 * Always false until the first render has probed a layout.
	 */
	private static boolean isGeometryCached(BoxKey boxKey) {
		return activeLayout != null && GEOMETRY_CACHE.containsKey(geometryKey(boxKey, activeLayout));
	}

	private static GeometryKey geometryKey(BoxKey boxKey, VertexLayout layout) {
		return new GeometryKey(boxKey, layout.format(), layout.stride(), shaderGeneration, cacheGeneration);
	}

	/**
	 * Walks from the head of the access-ordered map, removing least recently used entries until
	 * the size is within the configured maximum.
	 */
	private static void trimGeometryCache() {
		int maximum = StellarClientConfig.linkedOutlines().maxCachedBoxes();
		var iterator = GEOMETRY_CACHE.keySet().iterator();
		while (GEOMETRY_CACHE.size() > maximum && iterator.hasNext()) {
			iterator.next();
			iterator.remove();
		}
	}

	private static void refreshShaderState() {
		// Invalidate cached geometry when a shader pack is toggled or switched.
		boolean currentActive = ShadersModHelper.isShaderPackInUse();
		String currentName = currentShaderPackName(currentActive);
		// The first observation after startup or a reload only records a baseline, so it does not
		// invalidate anything.
		if (!shaderStateKnown) {
			shaderPackActive = currentActive;
			shaderPackName = currentName;
			shaderStateKnown = true;
			return;
		}
		if (shaderPackActive == currentActive && Objects.equals(shaderPackName, currentName)) return;

		shaderPackActive = currentActive;
		shaderPackName = currentName;
		invalidateGeometry(true, true);
	}

	private static String currentShaderPackName(boolean active) {
		if (!active) return null;
		// Without the name, the placeholder still lets a pack being turned on or off be detected,
		// but a switch between two unnamed packs looks unchanged.
		if (IRIS_CURRENT_PACK_NAME == null) return "<active>";

		try {
			Object name = IRIS_CURRENT_PACK_NAME.invoke(null);
			return name instanceof String string ? string : "<active>";
		} catch (ReflectiveOperationException | LinkageError ignored) {
			return "<active>";
		}
	}

	private static Method findIrisCurrentPackName() {
		try {
			// Loaded without initialising the class, so the lookup alone runs no Iris code.
			Class<?> iris = Class.forName("net.irisshaders.iris.Iris", false,
				LinkedOutlineBatchRenderer.class.getClassLoader());
			return iris.getMethod("getCurrentPackName");
		} catch (ReflectiveOperationException | LinkageError ignored) {
			return null;
		}
	}

	/**
	 * The second argument is false, so the new layout is kept instead of being re-probed, and the
	 * shader generation still advances.
	 */
	private static void adoptLayout(VertexLayout layout) {
		// Geometry baked for the previous layout is no longer usable.
		activeLayout = layout;
		invalidateGeometry(true, false);
	}

	/**
	 * Advancing the generations orphans every cached key, and forceRebuild makes the next dirty
	 * frame bypass the throttle. With cancelPendingLayout set, activeLayout is re-probed on the
	 * next render.
	 */
	private static void invalidateGeometry(boolean shaderStateChanged, boolean cancelPendingLayout) {
		if (shaderStateChanged) shaderGeneration = nextGeneration(shaderGeneration);
		cacheGeneration = nextGeneration(cacheGeneration);
		GEOMETRY_CACHE.clear();
		PREWARM_QUEUE.clear();
		if (cancelPendingLayout) activeLayout = null;
		vertexBufferLayout = null;
		vertexBufferGeneration = 0;
		dirty = true;
		forceRebuild = true;
		closeBuffer();
	}

	private static long nextGeneration(long generation) {
		// Wraps to 1 rather than overflowing, keeping zero free as the "no upload" marker.
		return generation == Long.MAX_VALUE ? 1 : generation + 1;
	}

	private static void closeBuffer() {
		if (vertexBuffer == null) return;

		VertexBuffer closing = vertexBuffer;
		vertexBuffer = null;
		// The GPU buffer is closed directly on the render thread; from any other thread the close
		// is deferred to a recorded render call.
		if (RenderSystem.isOnRenderThread()) closing.close();
		else RenderSystem.recordRenderCall(closing::close);
	}

	/**
	 * Order-sensitive, element-by-element comparison using the same exact-bounds rule as BoxKey.
	 */
	private static boolean sameGeometry(List<AABB> first, List<AABB> second) {
		if (first.size() != second.size()) return false;
		for (int i = 0; i < first.size(); i++) {
			if (!sameBounds(first.get(i), second.get(i))) return false;
		}
		return true;
	}

	private static boolean sameBounds(AABB first, AABB second) {
		// Double.compare gives exact equality on the six coordinates, in line with BoxKey's
		// raw-bit keys; 0.0 and -0.0 count as different.
		return Double.compare(first.minX, second.minX) == 0 &&
			Double.compare(first.minY, second.minY) == 0 &&
			Double.compare(first.minZ, second.minZ) == 0 &&
			Double.compare(first.maxX, second.maxX) == 0 &&
			Double.compare(first.maxY, second.maxY) == 0 &&
			Double.compare(first.maxZ, second.maxZ) == 0;
	}

	/**
	 * Stores the raw bits of each coordinate, so equality and hashing are exact with no rounding.
	 */
	private record BoxKey(long minX, long minY, long minZ, long maxX, long maxY, long maxZ) {
		private static BoxKey from(AABB bounds) {
			return new BoxKey(Double.doubleToLongBits(bounds.minX), Double.doubleToLongBits(bounds.minY),
				Double.doubleToLongBits(bounds.minZ), Double.doubleToLongBits(bounds.maxX),
				Double.doubleToLongBits(bounds.maxY), Double.doubleToLongBits(bounds.maxZ));
		}
	}

	/**
	 * The format is compared and hashed by identity, matching VertexLayout. The hash is computed
	 * once because keys are looked up on every rebuild.
	 */
	private static final class GeometryKey {
		private final BoxKey bounds;
		private final VertexFormat format;
		private final int stride;
		private final long shaderGeneration;
		private final long cacheGeneration;
		private final int hash;

		private GeometryKey(BoxKey bounds, VertexFormat format, int stride, long shaderGeneration,
		                    long cacheGeneration) {
			this.bounds = bounds;
			this.format = format;
			this.stride = stride;
			this.shaderGeneration = shaderGeneration;
			this.cacheGeneration = cacheGeneration;
			int result = bounds.hashCode();
			result = 31 * result + System.identityHashCode(format);
			result = 31 * result + stride;
			result = 31 * result + Long.hashCode(shaderGeneration);
			hash = 31 * result + Long.hashCode(cacheGeneration);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof GeometryKey key)) return false;
			return bounds.equals(key.bounds) && format == key.format && stride == key.stride &&
				shaderGeneration == key.shaderGeneration && cacheGeneration == key.cacheGeneration;
		}

		@Override
		public int hashCode() {
			return hash;
		}
	}

	/**
	 * Records the generations current at bake time; matches rejects the entry once either
	 * generation moves on.
	 */
	private record GeometryEntry(byte[] vertices, VertexFormat format, int stride, long shaderGeneration,
	                             long cacheGeneration) {
		private boolean matches(VertexLayout layout, long currentShaderGeneration,
		                         long currentCacheGeneration) {
			return format == layout.format() && stride == layout.stride() &&
				shaderGeneration == currentShaderGeneration &&
				cacheGeneration == currentCacheGeneration;
		}
	}

	/**
	 * Formats are compared by reference, so an equal but distinct format instance counts as a
	 * layout change.
	 */
	private record VertexLayout(VertexFormat format, int stride) {
		private static VertexLayout from(VertexFormat format) {
			return new VertexLayout(format, format.getVertexSize());
		}

		private boolean matches(VertexLayout other) {
			return other != null && format == other.format && stride == other.stride;
		}
	}

	/**
	 * Reuses AABBOutline's temporary vectors and edge renderer. The zero-size box passed to the
	 * superclass is never drawn, because write supplies the bounds.
	 */
	private static final class OutlineGeometryWriter extends AABBOutline {
		private final Vector4f white = new Vector4f(1, 1, 1, 1);

		private OutlineGeometryWriter() {
			super(new AABB(0, 0, 0, 0, 0, 0));
		}

		private void write(PoseStack poseStack, VertexConsumer consumer, AABB bounds, BlockPos origin) {
			// The origin is subtracted in double before the cast to float, which keeps precision
			// as long as boxes stay near the origin.
			minPosTemp1.set(
				(float) (bounds.minX - origin.getX() - BOX_EXPANSION),
				(float) (bounds.minY - origin.getY() - BOX_EXPANSION),
				(float) (bounds.minZ - origin.getZ() - BOX_EXPANSION));
			maxPosTemp1.set(
				(float) (bounds.maxX - origin.getX() + BOX_EXPANSION),
				(float) (bounds.maxY - origin.getY() + BOX_EXPANSION),
				(float) (bounds.maxZ - origin.getZ() + BOX_EXPANSION));
			renderBoxEdges(poseStack, consumer, minPosTemp1, maxPosTemp1, LINE_WIDTH, white, 0xF000F0,
				true);
		}
	}
}
