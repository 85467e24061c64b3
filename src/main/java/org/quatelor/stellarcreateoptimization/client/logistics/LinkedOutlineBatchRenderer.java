/*
 * Gathers outline boxes once per frame and bakes each box's edge geometry once. It then
 * concatenates the cached vertex bytes into one dynamic vertex buffer and draws it in a single
 * call at the AFTER_PARTICLES stage. Callers run begin, then add or prewarm for each box, then
 * end; render draws the result. Cached geometry is keyed by the box's exact bits, the vertex
 * layout and two generation counters. Geometry is stored relative to bufferOrigin so the float
 * coordinates stay small. Changing the origin, the shader pack, resources or the vertex layout
 * bumps a generation, which empties the cache and forces a rebuild. hide stops drawing but keeps
 * the cache, while clear releases everything.
 */
package org.quatelor.stellarcreateoptimization.client.logistics;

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
import net.minecraft.client.renderer.LightTexture;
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
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.BufferBuilderFormatAccessor;

/**
 * Batches the blocks outlined by the logistics frequency item into one dynamic vertex buffer.
 * Each box is baked into cached geometry and drawn with Ponder's solid outline render type.
 */
public final class LinkedOutlineBatchRenderer {
    /**
     * Capacity of the shared builder that holds every visible box's bytes together; per-box baking
     * and format probing use their own smaller builders.
     */
    private static final int INITIAL_BUFFER_SIZE = 2 * 1024 * 1024;
    private static final int BOX_BUFFER_SIZE = 16 * 1024;
    /**
     * Compared against a squared block distance, so the origin moves once the player is more than
     * 1024 blocks away (1024 * 1024 = 1,048,576).
     */
    private static final int REBASE_DISTANCE = 1024;
    private static final float LINE_WIDTH = 1f / 32f;
    /**
     * The collector shrinks each shape box by 1/128 on every side, and this expansion adds the
     * same amount back, so the outline sits on the shape's real bounds.
     */
    private static final float BOX_EXPANSION = 1f / 128f;

    private static final OutlineGeometryWriter GEOMETRY_WRITER = new OutlineGeometryWriter();
    private static final List<AABB> COLLECTED_BOXES = new ArrayList<>();
    private static final List<AABB> VISIBLE_BOXES = new ArrayList<>();
    /**
     * Access-ordered (the true flag), so iteration starts at the least recently used entry and
     * trimGeometryCache evicts from the front.
     */
    private static final Map<GeometryKey, GeometryEntry> GEOMETRY_CACHE =
        new LinkedHashMap<>(128, 0.75f, true);
    /**
     * Insertion-ordered and keyed by BoxKey, so a box queued twice is baked once, in the order it
     * first arrived.
     */
    private static final Map<BoxKey, AABB> PREWARM_QUEUE = new LinkedHashMap<>();
    /**
     * Resolved once when the class loads; stays null when Iris is not on the classpath.
     */
    private static final Method IRIS_CURRENT_PACK_NAME = findIrisCurrentPackName();

    private static ByteBufferBuilder builder;
    private static ByteBufferBuilder boxBuilder;
    private static ByteBufferBuilder formatProbeBuilder;
    private static VertexBuffer vertexBuffer;
    private static VertexLayout activeLayout;
    private static VertexLayout vertexBufferLayout;
    private static ClientLevel level;
    private static UUID frequency;
    private static BlockPos bufferOrigin = BlockPos.ZERO;
    private static int colour;
    /**
     * Both generations start at 1 and nextGeneration never yields 0, so a vertexBufferGeneration
     * of 0 never matches cacheGeneration.
     */
    private static long shaderGeneration = 1L;
    private static long cacheGeneration = 1L;
    private static long vertexBufferGeneration;
    /**
     * Long.MIN_VALUE means no rebuild has happened yet, which shouldRebuild treats as a reason to
     * rebuild at once.
     */
    private static long lastRebuildTick = Long.MIN_VALUE;
    private static String shaderPackName;
    private static boolean shaderStateKnown;
    private static boolean shaderPackActive;
    /**
     * collecting is true only between begin and end; enabled gates render as a whole; active
     * records whether the last end saw any boxes.
     */
    private static boolean collecting;
    private static boolean enabled;
    private static boolean active;
    /**
     * dirty means VISIBLE_BOXES may differ from the uploaded buffer; forceRebuild makes the next
     * rebuild skip the tick interval.
     */
    private static boolean dirty;
    private static boolean forceRebuild;

    private LinkedOutlineBatchRenderer() {
    }

    /**
     * Rebasing happens only when the level or frequency changes or the origin drifts too far.
     * Example: origin (0,64,0) and player at (1000,64,300) give a distSqr of 1,090,000, which
     * exceeds 1,048,576, so the origin moves. Cached bytes are relative to the old origin, so they
     * are invalidated. Shader state and layout are kept.
     */
    public static void begin(
        final ClientLevel clientLevel,
        final UUID heldFrequency,
        final BlockPos playerPos,
        final int outlineColour
    ) {
        COLLECTED_BOXES.clear();
        colour = outlineColour;
        collecting = true;
        enabled = true;

        final boolean contextChanged =
            level != clientLevel ||
                !Objects.equals(frequency, heldFrequency);
        final boolean originTooFar =
            bufferOrigin.distSqr(playerPos) > REBASE_DISTANCE * REBASE_DISTANCE;
        if (!contextChanged && !originTooFar) {
            return;
        }

        level = clientLevel;
        frequency = heldFrequency;
        bufferOrigin = playerPos.immutable();
        invalidateGeometry(false, false);
    }

    /**
     * Boxes arriving outside a begin/end pair are dropped.
     */
    public static void add(final AABB bounds) {
        if (collecting) {
            COLLECTED_BOXES.add(bounds);
        }
    }

    /**
     * Queues a box for baking ahead of display. The queue is capped at maxCachedBoxes, so it
     * cannot ask for more than the cache can hold.
     */
    public static void prewarm(final AABB bounds) {
        if (!collecting) {
            return;
        }

        if (PREWARM_QUEUE.size() >=
            StellarClientConfig.linkedOutlines().maxCachedBoxes()) {
            return;
        }

        final BoxKey key = BoxKey.from(bounds);
        // Before the first render, activeLayout is null, so nothing counts as cached and every box
        // is queued.
        if (!isGeometryCached(key)) {
            PREWARM_QUEUE.putIfAbsent(key, bounds);
        }
    }

    /**
     * Exposes the counter that every invalidation bumps.
     */
    public static long cacheGeneration() {
        return cacheGeneration;
    }

    /**
     * active follows this frame's collection even when the geometry is unchanged. Only an ordered,
     * element-wise difference from the last visible set marks the buffer dirty, so reordered boxes
     * also count as a change.
     */
    public static void end() {
        if (!collecting) {
            return;
        }

        collecting = false;
        active = !COLLECTED_BOXES.isEmpty();

        if (sameGeometry(COLLECTED_BOXES, VISIBLE_BOXES)) {
            return;
        }

        VISIBLE_BOXES.clear();
        VISIBLE_BOXES.addAll(COLLECTED_BOXES);
        dirty = true;
    }

    /**
     * VISIBLE_BOXES, the cache and the vertex buffer survive. If the next frame collects the same
     * boxes in the same context, end finds no change and render draws the existing buffer without
     * rebaking.
     */
    public static void hide() {
        collecting = false;
        enabled = false;
        active = false;
        COLLECTED_BOXES.clear();
        PREWARM_QUEUE.clear();
    }

    /**
     * Bumps both generations rather than resetting them, and zeroes vertexBufferGeneration, so
     * nothing built earlier can match. closeBuffer may defer the GPU release to the render thread.
     */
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
        shaderGeneration = nextGeneration(shaderGeneration);
        cacheGeneration = nextGeneration(cacheGeneration);
        vertexBufferGeneration = 0L;
        lastRebuildTick = Long.MIN_VALUE;
        dirty = false;
        forceRebuild = false;
        closeBuffer();
        closeBuilders();
    }

    /**
     * Forces shader state to be re-read as a fresh baseline on the next render. Clearing the
     * layout makes render take whatever layout it probes next.
     */
    public static void onResourceReload() {
        shaderStateKnown = false;
        invalidateGeometry(true, true);
    }

    /**
     * The layout is probed every frame. A differing layout goes through adoptLayout, which drops
     * all geometry baked for the old one.
     */
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES ||
            !enabled) {
            return;
        }

        refreshShaderState();
        if (!enabled) {
            return;
        }

        final RenderType renderType = PonderRenderTypes.outlineSolid();
        final VertexLayout layout = probeLayout(renderType);
        if (activeLayout == null) {
            activeLayout = layout;
        } else if (!activeLayout.matches(layout)) {
            adoptLayout(layout);
        }

        // Prewarming runs before the active check, so queued boxes are baked even on frames that
        // draw nothing.
        prewarmGeometry(renderType, activeLayout);
        if (!active) {
            return;
        }

        // Without a level, time is 0, which shouldRebuild sees as time going backwards whenever an
        // earlier rebuild had a positive tick.
        final long gameTime = level == null ? 0L : level.getGameTime();
        if (dirty && shouldRebuild(gameTime)) {
            rebuildBuffer(renderType, activeLayout, gameTime);
        }

        if (vertexBuffer == null || vertexBuffer.isInvalid()) {
            return;
        }
        // A buffer built under an older cache generation or another layout is stale. Invalidating
        // sets dirty and forceRebuild, so this frame draws nothing and the next one rebuilds.
        if (
            vertexBufferGeneration != cacheGeneration ||
            vertexBufferLayout == null ||
            !vertexBufferLayout.matches(activeLayout)
        ) {
            invalidateGeometry(false, false);
            return;
        }

        final PoseStack poseStack = event.getPoseStack();
        final Vec3 camera = event.getCamera().getPosition();
        // The components are copied into locals because setShaderColor below writes new values,
        // and the finally block must restore the originals.
        final float[] previousColour = RenderSystem.getShaderColor();
        final float previousRed = previousColour[0];
        final float previousGreen = previousColour[1];
        final float previousBlue = previousColour[2];
        final float previousAlpha = previousColour[3];

        poseStack.pushPose();
        renderType.setupRenderState();

        boolean bound = false;
        try {
            // Geometry is relative to bufferOrigin, so shifting by origin minus camera puts it in
            // camera-relative space. Example: origin x 100 and camera x 98.5 give a shift of 1.5.
            poseStack.translate(
                bufferOrigin.getX() - camera.x,
                bufferOrigin.getY() - camera.y,
                bufferOrigin.getZ() - camera.z
            );
            // colour is read as 0xRRGGBB, so 0xFF8000 becomes 1.0, about 0.502 and 0.0. The top
            // byte is ignored and alpha is forced to 1. Baked vertices are white, so this colour
            // alone tints the outline.
            RenderSystem.setShaderColor(
                ((colour >> 16) & 0xFF) / 255f,
                ((colour >> 8) & 0xFF) / 255f,
                (colour & 0xFF) / 255f,
                1f
            );

            final ShaderInstance shader = RenderSystem.getShader();
            // Without a shader nothing is bound or drawn; bound tells the finally block whether an
            // unbind is owed.
            if (shader != null) {
                // Combines the event's view matrix with the origin translation pushed onto
                // poseStack.
                final Matrix4f modelView = new Matrix4f(event.getModelViewMatrix())
                    .mul(poseStack.last().pose());
                vertexBuffer.bind();
                bound = true;
                vertexBuffer.drawWithShader(
                    modelView,
                    event.getProjectionMatrix(),
                    shader
                );
            }
        } finally {
            // The finally block restores the colour, render state and pose even if drawing throws.
            if (bound) {
                VertexBuffer.unbind();
            }
            RenderSystem.setShaderColor(
                previousRed,
                previousGreen,
                previousBlue,
                previousAlpha
            );
            renderType.clearRenderState();
            poseStack.popPose();
        }
    }

    /**
     * Concatenates each visible box's cached bytes into the shared builder and uploads them as one
     * mesh. Any failure leaves dirty set, so a later frame tries again.
     */
    private static void rebuildBuffer(
        final RenderType renderType,
        final VertexLayout layout,
        final long gameTime
    ) {
        // With nothing to show, the state is marked clean without touching the existing buffer.
        if (VISIBLE_BOXES.isEmpty()) {
            dirty = false;
            forceRebuild = false;
            lastRebuildTick = gameTime;
            return;
        }

        final ByteBufferBuilder targetBuilder = ensureBuilder();
        int vertexCount = 0;
        for (final AABB bounds : VISIBLE_BOXES) {
            final BoxKey key = BoxKey.from(bounds);
            final GeometryEntry geometry =
                getOrBakeGeometry(key, bounds, renderType, layout);
            // A null means baking found a different layout and bakeGeometry has already adopted
            // it. The partial bytes are discarded.
            if (geometry == null) {
                targetBuilder.clear();
                return;
            }
            // An entry from another generation or layout, or one whose length is not a whole
            // number of vertices, would corrupt the mesh. It is dropped and all geometry is
            // invalidated.
            if (
                !geometry.matches(layout, shaderGeneration, cacheGeneration) ||
                (geometry.vertices().length % layout.stride()) != 0
            ) {
                GEOMETRY_CACHE.remove(geometryKey(key, layout));
                targetBuilder.clear();
                invalidateGeometry(false, false);
                return;
            }

            // The box is now baked, so it no longer needs prewarming.
            PREWARM_QUEUE.remove(key);
            // Copies the cached bytes straight into the builder's reserved native memory.
            MemoryUtil.memByteBuffer(
                targetBuilder.reserve(geometry.vertices().length),
                geometry.vertices().length
            ).put(geometry.vertices());
            // Each entry holds whole vertices. Example: 1152 bytes with a stride of 36 adds 32
            // vertices.
            vertexCount += geometry.vertices().length / layout.stride();
        }

        // A null result means no bytes were written, so there is nothing to upload.
        final ByteBufferBuilder.Result result = targetBuilder.build();
        if (result == null) {
            return;
        }

        // The index count follows the render type's draw mode. IndexType.least picks the smallest
        // index type that fits the vertex count.
        final MeshData rendered = new MeshData(
            result,
            new MeshData.DrawState(
                layout.format(),
                vertexCount,
                renderType.mode().indexCount(vertexCount),
                renderType.mode(),
                VertexFormat.IndexType.least(vertexCount)
            )
        );

        boolean uploaded = false;
        try {
            // If the built format disagrees with the expected layout, the mesh is thrown away and
            // the new layout is adopted, which invalidates the cache.
            final VertexLayout uploadedLayout =
                VertexLayout.from(rendered.drawState().format());
            if (!uploadedLayout.matches(layout)) {
                adoptLayout(uploadedLayout);
                return;
            }
            if (vertexBuffer == null || vertexBuffer.isInvalid()) {
                vertexBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
            }
            vertexBuffer.bind();
            vertexBuffer.upload(rendered);
            uploaded = true;
            VertexBuffer.unbind();
        } finally {
            // The MeshData is closed here only if upload never received it; on success, upload
            // consumed it.
            if (!uploaded) {
                rendered.close();
            }
        }

        // Recording the layout and generation lets render detect a buffer that was built before a
        // later invalidation.
        vertexBufferLayout = layout;
        vertexBufferGeneration = cacheGeneration;
        dirty = false;
        forceRebuild = false;
        lastRebuildTick = gameTime;
    }

    /**
     * Bakes at most prewarmBoxesPerFrame queued boxes per frame, so the cost is spread over
     * frames. Example: a limit of 3 runs the loop three times.
     */
    private static void prewarmGeometry(
        final RenderType renderType,
        final VertexLayout layout
    ) {
        final Iterator<Map.Entry<BoxKey, AABB>> iterator =
            PREWARM_QUEUE.entrySet().iterator();
        int remaining =
            StellarClientConfig.linkedOutlines().prewarmBoxesPerFrame();
        while (remaining-- > 0 && iterator.hasNext()) {
            final var next = iterator.next();
            final GeometryEntry baked =
                getOrBakeGeometry(next.getKey(), next.getValue(), renderType, layout);
            // A null bake adopts a new layout, which clears PREWARM_QUEUE. The loop must stop
            // rather than advance an iterator over a map that was just emptied.
            if (baked == null) {
                break;
            }
            iterator.remove();
        }
    }

    /**
     * The key carries both generations, so after a bump, old entries are unreachable and every box
     * is rebaked. Each insert is followed by LRU trimming.
     */
    private static GeometryEntry getOrBakeGeometry(
        final BoxKey boxKey,
        final AABB bounds,
        final RenderType renderType,
        final VertexLayout layout
    ) {
        final GeometryKey key = geometryKey(boxKey, layout);
        final GeometryEntry cached = GEOMETRY_CACHE.get(key);
        if (
            cached != null &&
            cached.matches(layout, shaderGeneration, cacheGeneration)
        ) {
            return cached;
        }
        // An entry found under the current key can still fail matches. It is removed before
        // rebaking so it cannot be returned again.
        if (cached != null) {
            GEOMETRY_CACHE.remove(key);
        }

        final GeometryEntry baked = bakeGeometry(bounds, renderType, layout);
        if (baked == null) {
            return null;
        }
        GEOMETRY_CACHE.put(key, baked);
        trimGeometryCache();
        return baked;
    }

    /**
     * Writes one box into the reusable per-box builder and copies the result into a heap array.
     * Returns null when the built format differs from expectedLayout or the byte count is not a
     * whole number of vertices.
     */
    private static GeometryEntry bakeGeometry(
        final AABB bounds,
        final RenderType renderType,
        final VertexLayout expectedLayout
    ) {
        final BufferBuilder builtBox = new BufferBuilder(
            ensureBoxBuilder(),
            renderType.mode(),
            renderType.format()
        );
        GEOMETRY_WRITER.write(
            new PoseStack(),
            builtBox,
            bounds,
            bufferOrigin
        );

        final MeshData rendered = builtBox.buildOrThrow();
        final VertexLayout actualLayout =
            VertexLayout.from(rendered.drawState().format());
        try {
            if (!actualLayout.matches(expectedLayout)) {
                return null;
            }

            // The bytes are copied out because the MeshData memory is closed in the finally block
            // and boxBuilder is reused for the next box.
            final ByteBuffer vertices = rendered.vertexBuffer();
            final byte[] array = new byte[vertices.remaining()];
            vertices.get(array);
            if ((array.length % actualLayout.stride()) != 0) {
                return null;
            }
            return new GeometryEntry(
                array,
                actualLayout.format(),
                actualLayout.stride(),
                shaderGeneration,
                cacheGeneration
            );
        } finally {
            rendered.close();
            // The new layout is adopted only after the mesh is closed. Because adoption
            // invalidates the cache, callers must treat a null return as a signal to stop.
            if (!actualLayout.matches(expectedLayout)) {
                adoptLayout(actualLayout);
            }
        }
    }

    /**
     * Reads the format a BufferBuilder would use for this render type through the accessor,
     * without writing any vertex. The empty build may return null and is closed only when it does
     * not.
     */
    private static VertexLayout probeLayout(final RenderType renderType) {
        final BufferBuilder probe = new BufferBuilder(
            ensureFormatProbeBuilder(),
            renderType.mode(),
            renderType.format()
        );
        final VertexLayout layout = VertexLayout.from(
            ((BufferBuilderFormatAccessor) probe).stellar$getFormat()
        );
        final MeshData empty = probe.build();
        if (empty != null) {
            empty.close();
        }
        return layout;
    }

    /**
     * Builders are created lazily on first use and released together by closeBuilders, which clear
     * calls.
     */
    private static ByteBufferBuilder ensureBuilder() {
        if (builder == null) {
            builder = new ByteBufferBuilder(INITIAL_BUFFER_SIZE);
        }
        return builder;
    }

    private static ByteBufferBuilder ensureBoxBuilder() {
        if (boxBuilder == null) {
            boxBuilder = new ByteBufferBuilder(BOX_BUFFER_SIZE);
        }
        return boxBuilder;
    }

    private static ByteBufferBuilder ensureFormatProbeBuilder() {
        if (formatProbeBuilder == null) {
            formatProbeBuilder = new ByteBufferBuilder(256);
        }
        return formatProbeBuilder;
    }

    private static void closeBuilders() {
        if (builder != null) {
            builder.close();
            builder = null;
        }
        if (boxBuilder != null) {
            boxBuilder.close();
            boxBuilder = null;
        }
        if (formatProbeBuilder != null) {
            formatProbeBuilder.close();
            formatProbeBuilder = null;
        }
    }

    /**
     * Rebuilds at once when forced, when there is no usable buffer, before the first rebuild, or
     * when game time has gone backwards. Otherwise it waits for the interval. Example: last
     * rebuild at tick 100 with an interval of 10 gives no rebuild at 105 and a rebuild at 110.
     */
    private static boolean shouldRebuild(final long gameTime) {
        if (
            forceRebuild ||
            vertexBuffer == null ||
            vertexBuffer.isInvalid() ||
            lastRebuildTick == Long.MIN_VALUE ||
            gameTime < lastRebuildTick
        ) {
            return true;
        }
        return gameTime - lastRebuildTick >=
            StellarClientConfig.linkedOutlines().rebuildIntervalTicks();
    }

    /**
     * Always false until a layout is known, since keys depend on it.
     */
    private static boolean isGeometryCached(final BoxKey boxKey) {
        return activeLayout != null &&
            GEOMETRY_CACHE.containsKey(geometryKey(boxKey, activeLayout));
    }

    /**
     * Builds the key from the current generations, so lookups after any bump miss every older
     * entry.
     */
    private static GeometryKey geometryKey(
        final BoxKey boxKey,
        final VertexLayout layout
    ) {
        return new GeometryKey(
            boxKey,
            layout.format(),
            layout.stride(),
            shaderGeneration,
            cacheGeneration
        );
    }

    /**
     * Evicts from the least recently used end until the cache fits. Example: with a maximum of 512
     * and 513 entries, one entry goes.
     */
    private static void trimGeometryCache() {
        final int maximum =
            StellarClientConfig.linkedOutlines().maxCachedBoxes();
        final Iterator<GeometryKey> iterator = GEOMETRY_CACHE.keySet().iterator();
        while (GEOMETRY_CACHE.size() > maximum && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * The first call only records a baseline. After that, any change in whether a pack is active,
     * or in its name, bumps the shader generation and clears the layout.
     */
    private static void refreshShaderState() {
        final boolean currentActive = ShadersModHelper.isShaderPackInUse();
        final String currentName = currentShaderPackName(currentActive);
        if (!shaderStateKnown) {
            shaderPackActive = currentActive;
            shaderPackName = currentName;
            shaderStateKnown = true;
            return;
        }
        if (
            shaderPackActive == currentActive &&
            Objects.equals(shaderPackName, currentName)
        ) {
            return;
        }

        shaderPackActive = currentActive;
        shaderPackName = currentName;
        invalidateGeometry(true, true);
    }

    /**
     * Falls back to a fixed marker when Iris is missing or the call fails. In that case, switching
     * between two packs is not detected; only turning packs on or off is.
     */
    private static String currentShaderPackName(final boolean active) {
        if (!active) {
            return null;
        }
        if (IRIS_CURRENT_PACK_NAME == null) {
            return "<active>";
        }
        try {
            final Object name = IRIS_CURRENT_PACK_NAME.invoke(null);
            return name instanceof String string ? string : "<active>";
        } catch (final ReflectiveOperationException | LinkageError ignored) {
            return "<active>";
        }
    }

    /**
     * Loads the class without initialising it. The method is invoked with a null receiver, so it
     * is treated as static.
     */
    private static Method findIrisCurrentPackName() {
        try {
            final Class<?> iris = Class.forName(
                "net.irisshaders.iris.Iris",
                false,
                LinkedOutlineBatchRenderer.class.getClassLoader()
            );
            return iris.getMethod("getCurrentPackName");
        } catch (final ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Keeps the given layout while bumping the shader generation, so every key and entry from
     * before no longer matches.
     */
    private static void adoptLayout(final VertexLayout layout) {
        activeLayout = layout;
        invalidateGeometry(true, false);
    }

    /**
     * Drops all baked geometry, the prewarm queue and the vertex buffer. It sets dirty and
     * forceRebuild so the next render with boxes rebuilds without waiting for the tick interval.
     */
    private static void invalidateGeometry(
        final boolean shaderStateChanged,
        final boolean clearLayout
    ) {
        if (shaderStateChanged) {
            shaderGeneration = nextGeneration(shaderGeneration);
        }
        cacheGeneration = nextGeneration(cacheGeneration);
        GEOMETRY_CACHE.clear();
        PREWARM_QUEUE.clear();
        if (clearLayout) {
            activeLayout = null;
        }
        vertexBufferLayout = null;
        vertexBufferGeneration = 0L;
        dirty = true;
        forceRebuild = true;
        closeBuffer();
    }

    /**
     * Wraps from Long.MAX_VALUE to 1, skipping 0, which marks "no buffer".
     */
    private static long nextGeneration(final long generation) {
        return generation == Long.MAX_VALUE ? 1L : generation + 1L;
    }

    /**
     * The field is cleared first, then the GPU buffer is closed directly on the render thread or
     * queued to run there otherwise.
     */
    private static void closeBuffer() {
        if (vertexBuffer == null) {
            return;
        }
        final VertexBuffer closing = vertexBuffer;
        vertexBuffer = null;
        if (RenderSystem.isOnRenderThread()) {
            closing.close();
        } else {
            RenderSystem.recordRenderCall(closing::close);
        }
    }

    /**
     * Compares in order, so the same boxes in a different order count as a change.
     */
    private static boolean sameGeometry(
        final List<AABB> first,
        final List<AABB> second
    ) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (!sameBounds(first.get(i), second.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Double.compare treats NaN as equal to itself and separates -0.0 from 0.0, the same as
     * comparing raw bits in BoxKey.
     */
    private static boolean sameBounds(final AABB first, final AABB second) {
        return Double.compare(first.minX, second.minX) == 0 &&
            Double.compare(first.minY, second.minY) == 0 &&
            Double.compare(first.minZ, second.minZ) == 0 &&
            Double.compare(first.maxX, second.maxX) == 0 &&
            Double.compare(first.maxY, second.maxY) == 0 &&
            Double.compare(first.maxZ, second.maxZ) == 0;
    }

    /**
     * Reuses AABBOutline's edge drawing, passing explicit corners instead of the zero-size box
     * given to the superclass.
     */
    private static final class OutlineGeometryWriter extends AABBOutline {
        private final Vector4f white =
            new Vector4f(1f, 1f, 1f, 1f);

        private OutlineGeometryWriter() {
            super(new AABB(0, 0, 0, 0, 0, 0));
        }

        private void write(
            final PoseStack poseStack,
            final VertexConsumer consumer,
            final AABB bounds,
            final BlockPos origin
        ) {
            // Expand the box slightly on both ends, relative to the buffer origin.
            minPosTemp1.set(
                (float) (bounds.minX - origin.getX() - BOX_EXPANSION),
                (float) (bounds.minY - origin.getY() - BOX_EXPANSION),
                (float) (bounds.minZ - origin.getZ() - BOX_EXPANSION)
            );
            // The origin is subtracted in double before the cast to float, so precision is kept
            // far from world zero. Example: minX 30000000 with origin 29999990 gives 10 - 1/128 =
            // 9.9921875.
            maxPosTemp1.set(
                (float) (bounds.maxX - origin.getX() + BOX_EXPANSION),
                (float) (bounds.maxY - origin.getY() + BOX_EXPANSION),
                (float) (bounds.maxZ - origin.getZ() + BOX_EXPANSION)
            );
            // Edges are written white at full brightness; render supplies the actual colour
            // through the shader colour.
            renderBoxEdges(
                poseStack,
                consumer,
                minPosTemp1,
                maxPosTemp1,
                LINE_WIDTH,
                white,
                LightTexture.FULL_BRIGHT,
                true
            );
        }
    }

    /**
     * Stores the raw bits of each coordinate so that equality and hashing agree with sameBounds.
     */
    private record BoxKey(
        long minX,
        long minY,
        long minZ,
        long maxX,
        long maxY,
        long maxZ
    ) {
        private static BoxKey from(final AABB bounds) {
            return new BoxKey(
                Double.doubleToLongBits(bounds.minX),
                Double.doubleToLongBits(bounds.minY),
                Double.doubleToLongBits(bounds.minZ),
                Double.doubleToLongBits(bounds.maxX),
                Double.doubleToLongBits(bounds.maxY),
                Double.doubleToLongBits(bounds.maxZ)
            );
        }
    }

    /**
     * Formats are compared by identity, alongside their vertex size in bytes.
     */
    private record VertexLayout(
        VertexFormat format,
        int stride
    ) {
        private static VertexLayout from(final VertexFormat format) {
            return new VertexLayout(format, format.getVertexSize());
        }

        private boolean matches(final VertexLayout other) {
            return other != null &&
                format == other.format &&
                stride == other.stride;
        }
    }

    /**
     * The hash is computed once in the constructor. identityHashCode matches the identity
     * comparison of format in equals.
     */
    private static final class GeometryKey {
        private final BoxKey bounds;
        private final VertexFormat format;
        private final int stride;
        private final long shaderGeneration;
        private final long cacheGeneration;
        private final int hash;

        private GeometryKey(
            final BoxKey bounds,
            final VertexFormat format,
            final int stride,
            final long shaderGeneration,
            final long cacheGeneration
        ) {
            this.bounds = bounds;
            this.format = format;
            this.stride = stride;
            this.shaderGeneration = shaderGeneration;
            this.cacheGeneration = cacheGeneration;

            int result = bounds.hashCode();
            result = 31 * result + System.identityHashCode(format);
            result = 31 * result + stride;
            result = 31 * result + Long.hashCode(shaderGeneration);
            this.hash = 31 * result + Long.hashCode(cacheGeneration);
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof GeometryKey key)) {
                return false;
            }
            return bounds.equals(key.bounds) &&
                format == key.format &&
                stride == key.stride &&
                shaderGeneration == key.shaderGeneration &&
                cacheGeneration == key.cacheGeneration;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    private record GeometryEntry(
        byte[] vertices,
        VertexFormat format,
        int stride,
        long shaderGeneration,
        long cacheGeneration
    ) {
        /**
         * An entry is usable only under the same format, stride and both current generations.
         */
        private boolean matches(
            final VertexLayout layout,
            final long currentShaderGeneration,
            final long currentCacheGeneration
        ) {
            return format == layout.format() &&
                stride == layout.stride() &&
                shaderGeneration == currentShaderGeneration &&
                cacheGeneration == currentCacheGeneration;
        }
    }
}
