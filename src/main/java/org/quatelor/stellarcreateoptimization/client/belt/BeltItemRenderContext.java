/*
 * Decides, per belt and per transported item, whether belt items are drawn, culled, thinned or
 * drawn in a simpler form. begin captures config, camera position, render bounds and a frustum
 * classification of the whole belt, plus per-group classification when the belt is only partly
 * visible. It returns true when none of the belt's items need drawing. prepareItem then culls each
 * item by frustum group, shadow distance and level-of-detail retention, and records its squared
 * distance. The shadow, stack-copy, model and light hooks read that recorded distance. The bypass
 * flag makes every hook fall back to the caller's default behaviour.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.mixin.accessor.LevelRendererAccessor;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.FrustumAccessor;

/**
 * Runtime state for per-item belt renderer cull decisions.
 *
 * <p>The renderer calls begin, then per item prepareItem, the fake-shadow and stack-copy hooks and
 * finishItem, and finally end. Each begin/end frame is stored on a stack so nested renders keep
 * their own state. Inputs are the belt state, its precomputed render bounds, the main camera
 * position, the level renderer's frustum and StellarClientConfig.</p>
 */
public final class BeltItemRenderContext {
    public static final int LIGHT_CACHE_MISS = Integer.MIN_VALUE;
    /**
     * cachedLight returns this value when no context is active or the belt is bypassed. It sits
     * just above LIGHT_CACHE_MISS, so the two sentinels stay distinct.
     */
    public static final int LIGHT_CACHE_BYPASS = Integer.MIN_VALUE + 1;
    private final ContextStack contexts = new ContextStack();

    public boolean begin(BeltBlockEntity belt) {
        State state = this.contexts.push();
        // This ContextStack's push does not reset its slot, so begin must clear leftovers before
        // filling it.
        state.reset();
        state.settings = StellarClientConfig.beltItemRender();
        // This returns before the camera and bounds are captured, and leaves bypass false.
        if (!belt.isController() || belt.beltLength == 0) {
            return true;
        }
        // Belt subclasses, virtual belts and belts outside a client level are bypassed: begin
        // returns false, and the hooks answer as if no context existed.
        if (belt.getClass() != BeltBlockEntity.class || belt.isVirtual() || !(belt.getLevel() instanceof ClientLevel)) {
            state.bypass = true;
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer == null ? null : minecraft.gameRenderer.getMainCamera();
        if (camera == null) {
            state.bypass = true;
            return false;
        }
        Vec3 cameraPosition = camera.getPosition();
        state.cameraX = cameraPosition.x;
        state.cameraY = cameraPosition.y;
        state.cameraZ = cameraPosition.z;
        state.shadowPass = BeltShaderPass.isShadowPass();
        state.bounds = ((BeltRenderBoundsAccess) belt).stellar$getBeltRenderBounds();

        // The camera frustum is not consulted in the shadow pass. The belt counts as intersecting,
        // so no group is classified and wholeBeltInsideFrustum stays false.
        FrustumVisibility frustumVisibility = state.shadowPass
                ? FrustumVisibility.INTERSECTS
                : classifyFrustum(belt.getLevel(), state.bounds.itemBounds());
        state.wholeBeltInsideFrustum = frustumVisibility == FrustumVisibility.INSIDE;
        if (frustumVisibility == FrustumVisibility.OUTSIDE) {
            return true;
        }
        // Groups are classified only for partly visible belts. When the whole belt is inside,
        // groupsClassified stays false and every group counts as visible.
        if (!state.shadowPass && frustumVisibility == FrustumVisibility.INTERSECTS) {
            state.classifyGroups(belt.getLevel());
        }

        double beltDistanceSquared = state.bounds.distanceToPathSquared(cameraPosition.x, cameraPosition.y, cameraPosition.z);
        if (state.shadowPass && state.settings.enabled()) {
            int shadowDistance = BeltItemShadowCullPolicy.effectiveDistance(state.settings.shaderShadowDistance());
            // The shadow distance is clamped to 0..12, and 0 skips every item. For example, a
            // configured 20 becomes 12, so the belt is skipped once its path is at least 144
            // squared blocks away.
            return shadowDistance == 0 || beltDistanceSquared >= squared(shadowDistance);
        }
        // With farDistance 64, a path 70 blocks away gives 4900 >= 4096, so all items are skipped.
        return state.settings.enabled() && beltDistanceSquared >= squared(state.settings.farDistance());
    }

    public void end() {
        State state = current();
        if (state != null) {
            // The batch is flushed before the pop, because pop resets the State and that clears
            // the batch.
            state.shadowBatch.flush();
        }
        this.contexts.pop();
    }

    public boolean prepareItem(BeltBlockEntity belt, float partialTicks, TransportedItemStack transported) {
        State state = current();
        if (state == null || state.bypass) {
            return true;
        }
        state.itemPrepared = false;

        // The position is interpolated between ticks, and a stopped belt uses its current position
        // directly.
        float offset = lerp(partialTicks, transported.prevBeltPosition, transported.beltPosition);
        if (belt.getSpeed() == 0.0f) {
            offset = transported.beltPosition;
        }
        // The item is culled only when the groups at both its current and previous positions are
        // OUTSIDE. A negative group index counts as visible.
        if (!state.groupMayBeVisible(offset, transported.prevBeltPosition)) {
            return false;
        }
        double distanceSquared = state.bounds.distanceToItemSquared(offset, state.cameraX, state.cameraY, state.cameraZ);
        if (state.shadowPass && state.settings.enabled()) {
            int shadowDistance = BeltItemShadowCullPolicy.effectiveDistance(state.settings.shaderShadowDistance());
            if (shadowDistance == 0 || distanceSquared >= squared(shadowDistance)) {
                return false;
            }
        }
        if (state.settings.enabled()) {
            // Retention depends on distance: 100 percent when near, then midPercent, then
            // farPercent, and 0 beyond farDistance.
            int retention = BeltItemLodPolicy.retentionPercent(distanceSquared, state.settings.midDistance(), state.settings.farLodDistance(),
                    state.settings.farDistance(), state.settings.midPercent(), state.settings.farPercent());
            // The key mixes controller position, insertion segment, angle and the Item's identity
            // hash. None of these change as the item moves, so each item gets the same keep or
            // drop decision every frame instead of flickering.
            long stableKey = BeltItemLodPolicy.itemKey(belt.getBlockPos().asLong(), transported.insertedAt,
                    transported.angle, System.identityHashCode(transported.stack.getItem()));
            if (!BeltItemLodPolicy.keep(stableKey, retention)) {
                return false;
            }
        }

        // The distance and prepared flag are recorded only for items that pass every cull. The
        // hooks treat an unprepared item with their defaults.
        state.itemDistanceSquared = distanceSquared;
        // The item counts as fully inside only when both of its groups were classified INSIDE.
        state.itemInsideFrustum = state.groupsContain(offset, transported.prevBeltPosition);
        state.itemPrepared = true;
        return true;
    }

    public void finishItem() {
        State state = current();
        if (state != null) {
            // The prepared flag is cleared so that hook calls between items fall back to defaults.
            state.itemPrepared = false;
        }
    }

    /**
     * A true result lets the caller skip its own per-item frustum test.
     */
    public boolean canSkipItemFrustumTest() {
        State state = current();
        return state != null && !state.bypass && (state.wholeBeltInsideFrustum || state.itemInsideFrustum);
    }

    public boolean shouldRenderFakeShadow() {
        State state = current();
        if (state == null || state.bypass || !state.itemPrepared) {
            return true;
        }
        if (!state.settings.enabled()) {
            return true;
        }
        if (state.shadowPass) {
            return false;
        }
        if (state.settings.skipFakeShadowsWithShaders() && BeltShaderPass.isShaderPackActive()) {
            return false;
        }
        int distance = state.settings.fakeShadowDistance();
        // Zero disables fake shadows. With 16, only items closer than 256 squared blocks get one.
        return distance > 0 && state.itemDistanceSquared < squared(distance);
    }

    /**
     * Returns true when this context has handled the shadow, by queuing it or suppressing it, and
     * false when the caller must draw it. Queued shadows are emitted in end.
     */
    public boolean handleFakeShadow(PoseStack poseStack, MultiBufferSource bufferSource, float opacity, float radius) {
        State state = current();
        if (state == null || state.bypass || !state.itemPrepared) {
            return false;
        }
        if (!shouldRenderFakeShadow()) {
            return true;
        }
        state.shadowBatch.append(poseStack, bufferSource, opacity, radius);
        return true;
    }

    public boolean shouldRenderStackCopies() {
        State state = current();
        if (state == null || state.bypass || !state.itemPrepared) {
            return true;
        }
        if (!state.settings.enabled()) {
            return true;
        }
        int distance = state.settings.stackCopiesDistance();
        // Zero hides stack copies at every distance. Otherwise they appear only inside the
        // configured radius.
        return distance > 0 && state.itemDistanceSquared < squared(distance);
    }

    public boolean shouldUseFarStaticModel() {
        State state = current();
        if (state == null || state.bypass || !state.itemPrepared || state.shadowPass || !state.settings.enabled()) {
            return false;
        }
        // This is never used in the shadow pass, and never when item rendering optimisation is
        // disabled.
        return BeltItemLodPolicy.useFarStaticModel(state.itemDistanceSquared, state.settings.farStaticModelEnabled(),
                state.settings.farStaticModelDistance());
    }

    public int cachedLight(BlockAndTintGetter level, BlockPos position) {
        State state = current();
        // LIGHT_CACHE_BYPASS tells the caller to compute light itself.
        return state == null || state.bypass ? LIGHT_CACHE_BYPASS : BeltRenderLightCache.get(level, position);
    }

    public void cacheLight(BlockAndTintGetter level, BlockPos position, int light) {
        State state = current();
        if (state != null && !state.bypass) {
            BeltRenderLightCache.put(level, position, light);
        }
    }

    /**
     * The exact far path applies only to a prepared item: outside the shadow pass, on a belt
     * wholly inside the frustum, drawn as a far static model, with no fake shadow and no stack
     * copies.
     */
    public boolean canUseExactFarItemPath() {
        State state = current();
        return state != null
                && !state.bypass
                && state.itemPrepared
                && !state.shadowPass
                && state.wholeBeltInsideFrustum
                && shouldUseFarStaticModel()
                && !shouldRenderFakeShadow()
                && !shouldRenderStackCopies();
    }

    private State current() {
        return this.contexts.current();
    }

    /**
     * Ponder levels, a missing renderer or no frustum all give INTERSECTS, which never culls and
     * still leaves the caller's per-item test in place. The captured frustum is preferred over the
     * culling frustum.
     */
    private static FrustumVisibility classifyFrustum(Level level, AABB bounds) {
        if (level instanceof PonderLevel) {
            return FrustumVisibility.INTERSECTS;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.levelRenderer == null) {
            return FrustumVisibility.INTERSECTS;
        }
        LevelRendererAccessor renderer = (LevelRendererAccessor) minecraft.levelRenderer;
        Frustum frustum = renderer.create$getCapturedFrustum();
        if (frustum == null) {
            frustum = renderer.create$getCullingFrustum();
        }
        if (frustum == null) {
            return FrustumVisibility.INTERSECTS;
        }
        if (!frustum.isVisible(bounds)) {
            return FrustumVisibility.OUTSIDE;
        }
        FrustumAccessor access = (FrustumAccessor) frustum;
        // Bounds are shifted into camera-relative floats before the finer intersection test. A
        // result of -2 means fully inside, and any other result is treated as intersecting.
        float minX = (float) (bounds.minX - access.stellar$getCameraX());
        float minY = (float) (bounds.minY - access.stellar$getCameraY());
        float minZ = (float) (bounds.minZ - access.stellar$getCameraZ());
        float maxX = (float) (bounds.maxX - access.stellar$getCameraX());
        float maxY = (float) (bounds.maxY - access.stellar$getCameraY());
        float maxZ = (float) (bounds.maxZ - access.stellar$getCameraZ());
        int result = access.stellar$getIntersection().intersectAab(minX, minY, minZ, maxX, maxY, maxZ);
        return result == -2 ? FrustumVisibility.INSIDE : FrustumVisibility.INTERSECTS;
    }

    private static double squared(int distance) {
        return (double) distance * distance;
    }

    private static float lerp(float partialTicks, float previous, float current) {
        return previous + (current - previous) * partialTicks;
    }

    /**
     * The stack doubles its array when full. Unlike pop, push leaves the slot as it was, so begin
     * performs the reset.
     */
    private static final class ContextStack {
        private State[] states = {new State(), new State()};
        private int depth;

        State push() {
            if (this.depth == this.states.length) {
                State[] expanded = new State[this.states.length * 2];
                System.arraycopy(this.states, 0, expanded, 0, this.states.length);
                for (int index = this.states.length; index < expanded.length; index++) {
                    expanded[index] = new State();
                }
                this.states = expanded;
            }
            return this.states[this.depth++];
        }

        State current() {
            return this.depth == 0 ? null : this.states[this.depth - 1];
        }

        void pop() {
            if (this.depth == 0) {
                return;
            }
            this.states[--this.depth].reset();
        }
    }

    private static final class State {
        private final BeltShadowBatch shadowBatch = new BeltShadowBatch();
        /**
         * Holds FrustumVisibility ordinals per group. The array is reused and only grows, so
         * entries at or beyond groupCount are stale and never read.
         */
        private byte[] groupVisibility = new byte[0];

        private StellarClientConfig.BeltItemRenderSettings settings;
        private BeltRenderBounds bounds;
        private double cameraX;
        private double cameraY;
        private double cameraZ;
        private double itemDistanceSquared;
        private boolean shadowPass;
        private boolean bypass;
        private boolean itemPrepared;
        private boolean wholeBeltInsideFrustum;
        private boolean itemInsideFrustum;
        private boolean groupsClassified;

        private void classifyGroups(Level level) {
            int count = this.bounds.groupCount();
            if (count == 0) {
                return;
            }
            if (this.groupVisibility.length < count) {
                this.groupVisibility = new byte[count];
            }
            for (int group = 0; group < count; group++) {
                this.groupVisibility[group] = (byte) classifyFrustum(level, this.bounds.groupBounds(group)).ordinal();
            }
            this.groupsClassified = true;
        }

        private boolean groupMayBeVisible(float offset, float previousOffset) {
            if (!this.groupsClassified) {
                return true;
            }
            // A negative group index from groupForOffset means the offset lies in no group.
            int currentGroup = this.bounds.groupForOffset(offset);
            int previousGroup = this.bounds.groupForOffset(previousOffset);
            return groupMayBeVisible(currentGroup) || groupMayBeVisible(previousGroup);
        }

        private boolean groupsContain(float offset, float previousOffset) {
            if (!this.groupsClassified) {
                return false;
            }
            int currentGroup = this.bounds.groupForOffset(offset);
            int previousGroup = this.bounds.groupForOffset(previousOffset);
            // Negative indices fail this check, so such items are never counted as inside.
            return currentGroup >= 0 && previousGroup >= 0
                    && this.groupVisibility[currentGroup] == FrustumVisibility.INSIDE.ordinal()
                    && this.groupVisibility[previousGroup] == FrustumVisibility.INSIDE.ordinal();
        }

        private boolean groupMayBeVisible(int group) {
            return group < 0 || this.groupVisibility[group] != FrustumVisibility.OUTSIDE.ordinal();
        }

        private void reset() {
            this.settings = null;
            this.bounds = null;
            this.cameraX = 0.0;
            this.cameraY = 0.0;
            this.cameraZ = 0.0;
            this.itemDistanceSquared = 0.0;
            this.shadowPass = false;
            this.bypass = false;
            this.itemPrepared = false;
            this.wholeBeltInsideFrustum = false;
            this.itemInsideFrustum = false;
            this.groupsClassified = false;
            // Clearing the shadow batch here drops any shadows not yet flushed.
            this.shadowBatch.clear();
        }
    }

    /**
     * Group visibility is stored by ordinal, so reordering these constants changes the stored
     * bytes.
     */
    private enum FrustumVisibility {
        OUTSIDE,
        INTERSECTS,
        INSIDE
    }
}
