/*
 * Tests the belt rendering helpers against hand-traced numbers. It covers the render and item-path
 * bounds built from a controller belt, distance-based item thinning with repeatable per-item
 * sampling, the per-tick server speed cache, batched flat shadow quads and the cached scrolling
 * sprite shift. Inputs are built directly in each test. Two nested classes capture what the
 * helpers write: a sprite that reports its raw origin, and a vertex consumer that records every
 * vertex. The tick cache is static, so its test clears it before counting reads.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.kinetics.belt.BeltSlope;
import com.simibubi.create.foundation.utility.ServerSpeedProvider;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BeltRenderPolicyTest {
    /**
     * Builds the first part of an east-facing flat belt at (10, 64, 0) with no level; only
     * beltLength differs between tests, so each bounds result depends on the length alone.
     */
    private static BeltBlockEntity controller(int length) {
        BeltBlockEntity belt = new BeltBlockEntity(null, new BlockPos(10, 64, 0), new BeltBlock().defaultBlockState()
                .setValue(BeltBlock.HORIZONTAL_FACING, Direction.EAST)
                .setValue(BeltBlock.SLOPE, BeltSlope.HORIZONTAL)
                .setValue(BeltBlock.PART, BeltPart.START));
        belt.beltLength = length;
        return belt;
    }

    @Test
    void controllerBoundsCoverBodyAndItemPath() {
        // Traced for length 5: the item path runs from x 10 - 0.5 = 9.5 to 10 + 4.5 = 14.5, at y
        // 64.5 + 0.4375 and z 0.5. Widening each side by 1.5 gives x 8..16, y 63.4375..66.4375 and
        // z -1..2.
        AABB box = BeltRenderBounds.create(controller(5)).renderBounds();
        // Items ride 0.4375 above the segment centres, from offset -0.5 to 4.5, inflated by 1.5.
        assertArrayEquals(new double[] {8, 63.4375, -1, 16, 66.4375, 2},
                new double[] {box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ}, 1e-9);
    }

    @Test
    void itemGroupsAndPathDistance() {
        BeltRenderBounds bounds = BeltRenderBounds.create(controller(20));
        // A 20-long belt splits into three item groups; an offset below zero, or at the belt
        // length itself, belongs to no group and gives -1.
        assertEquals(3, bounds.groupCount());
        assertEquals(1, bounds.groupForOffset(9.3f));
        assertEquals(-1, bounds.groupForOffset(-0.3f));
        assertEquals(-1, bounds.groupForOffset(20f));
        assertEquals(0.0, bounds.distanceToPathSquared(12.0, 64.5, 0.5), 1e-9);
        // Past the last item offset the distance is measured to the path's end (x 29.5).
        assertEquals(4.0, bounds.distanceToPathSquared(31.5, 64.5, 0.5), 1e-9);
        // A changed length makes the cached bounds stale.
        BeltBlockEntity belt = controller(20);
        belt.beltLength = 21;
        // Bounds built for length 20 do not match a belt now 21 long, so a resized belt needs new
        // bounds.
        assertFalse(bounds.matches(belt));
    }

    @Test
    void itemLodBandsAndStableSampling() {
        // The first argument is a squared distance checked against the band distances 16, 32 and
        // 48: 100 lies inside 16² = 256 and keeps 100%, while 900 (30²) falls in the second band
        // and keeps 50%.
        assertEquals(100, BeltItemLodPolicy.retentionPercent(100, 16, 32, 48, 50, 20));
        assertEquals(50, BeltItemLodPolicy.retentionPercent(900, 16, 32, 48, 50, 20));
        // 1024 is exactly 32² and already gets the next band's 20%, so each band ends just before
        // its own squared limit; 2304 = 48² likewise keeps nothing.
        assertEquals(20, BeltItemLodPolicy.retentionPercent(1024, 16, 32, 48, 50, 20));
        assertEquals(0, BeltItemLodPolicy.retentionPercent(2304, 16, 32, 48, 50, 20));
        int kept50 = 0;
        for (int item = 0; item < 1000; item++) {
            // Recomputing a key from the same inputs must give the same value, so a given item is
            // kept or dropped the same way every time.
            long key = BeltItemLodPolicy.itemKey(42L, item, item * 7, 99);
            assertEquals(key, BeltItemLodPolicy.itemKey(42L, item, item * 7, 99));
            assertFalse(BeltItemLodPolicy.keep(key, 0));
            assertTrue(BeltItemLodPolicy.keep(key, 100));
            // Raising the percentage only adds items: the 20% set lies inside the 50% set.
            if (BeltItemLodPolicy.keep(key, 20)) assertTrue(BeltItemLodPolicy.keep(key, 50));
            if (BeltItemLodPolicy.keep(key, 50)) kept50++;
        }
        // With 1000 keys the 50% rate should keep about 500; the 400 to 600 window allows for the
        // spread of the keys.
        assertTrue(kept50 > 400 && kept50 < 600, "about half kept: " + kept50);
        // The shadow cull distance is clamped to 0..12: -5 becomes 0, 8 passes through and 40 is
        // capped at 12.
        assertEquals(0, BeltItemShadowCullPolicy.effectiveDistance(-5));
        assertEquals(8, BeltItemShadowCullPolicy.effectiveDistance(8));
        assertEquals(12, BeltItemShadowCullPolicy.effectiveDistance(40));
    }

    @Test
    void serverSpeedIsReadOncePerGameTick() {
        ClientLevel level = new ClientLevel();
        ServerSpeedProvider.set(0.5F);
        // Reads are counted against the provider's running total, and the static cache is cleared
        // first so an earlier sample cannot be reused here.
        BeltClientTickCache.clear();
        int before = ServerSpeedProvider.reads();
        // After beginTick the first serverSpeed call samples the provider and the second reuses
        // that sample, so the count rises by exactly one.
        BeltClientTickCache.beginTick(level);
        assertEquals(0.5F, BeltClientTickCache.serverSpeed(level));
        BeltClientTickCache.serverSpeed(level);
        assertEquals(before + 1, ServerSpeedProvider.reads());
        // A new tick with the same game time keeps the sample; an advanced clock reads again.
        BeltClientTickCache.beginTick(level);
        BeltClientTickCache.serverSpeed(level);
        assertEquals(before + 1, ServerSpeedProvider.reads());
        // tickTime advances the level's game time, which is what makes the next beginTick read the
        // provider again.
        level.tickTime();
        BeltClientTickCache.beginTick(level);
        BeltClientTickCache.serverSpeed(level);
        assertEquals(before + 2, ServerSpeedProvider.reads());
        // Another level is sampled on its own even without beginTick.
        BeltClientTickCache.serverSpeed(new ClientLevel());
        assertEquals(before + 3, ServerSpeedProvider.reads());
    }

    @Test
    void fakeShadowsAreBatchedAsFlatQuads() {
        Recorder recorder = new Recorder();
        BeltShadowBatch batch = new BeltShadowBatch();
        PoseStack pose = new PoseStack();
        pose.translate(1, 2, 3);
        // Every render type returns the same recorder, so both quads land in one list in write
        // order.
        MultiBufferSource buffers = type -> recorder;
        // Both shadows use the pose moved to (1, 2, 3). The last argument is the half-size, so
        // this quad spans 1 ± 0.25 in x and 3 ± 0.25 in z; the third is halved into the alpha, so
        // 0.8 gives 0.4.
        batch.append(pose, buffers, 0.8F, 0.25F);
        batch.append(pose, buffers, 3.0F, 0.25F);
        assertTrue(recorder.vertices.isEmpty(), "nothing is written before the flush");
        batch.flush();
        // Two appends give two quads of four vertices each, 8 in all.
        assertEquals(8, recorder.vertices.size());
        // Corners go (-x, -z), (-x, +z), (+x, +z), (+x, -z) with UVs (0,0), (0,1), (1,1), (1,0); y
        // stays at 2, so each quad lies flat.
        assertArrayEquals(new float[] {0.75F, 2, 2.75F, 0, 0, 0.4F}, recorder.vertices.get(0), 1e-6F);
        assertArrayEquals(new float[] {0.75F, 2, 3.25F, 0, 1, 0.4F}, recorder.vertices.get(1), 1e-6F);
        assertArrayEquals(new float[] {1.25F, 2, 3.25F, 1, 1, 0.4F}, recorder.vertices.get(2), 1e-6F);
        assertArrayEquals(new float[] {1.25F, 2, 2.75F, 1, 0, 0.4F}, recorder.vertices.get(3), 1e-6F);
        // Halved opacity is clamped to 1.
        assertEquals(1.0F, recorder.vertices.get(4)[5]);
        batch.flush();
        assertEquals(8, recorder.vertices.size(), "a flushed batch is empty");
    }

    @Test
    void scrollingShiftMovesToTargetSpriteAndScrolls() {
        // Both sprites are 0.1 wide; the shift carries UVs from the source origin (0.25, 0.10) to
        // the target origin (0.50, 0.30).
        SpriteShiftEntry entry = new SpriteShiftEntry(new RawSprite(0.25F, 0.10F), new RawSprite(0.50F, 0.30F));
        BeltSpriteShiftCache cache = new BeltSpriteShiftCache();
        SuperByteBuffer.ShiftOutput out = new SuperByteBuffer.ShiftOutput();
        SuperByteBuffer.SpriteShiftFunc shift = cache.scrolling(entry, 0.01F, 0.0F);
        shift.shift(0.30F, 0.20F, out);
        // Traced: u = 0.30 - 0.25 + 0.50 + 0.01 = 0.56 and v = 0.20 - 0.10 + 0.30 + 0 = 0.40.
        assertEquals(0.56F, out.u, 1e-6F);
        assertEquals(0.40F, out.v, 1e-6F);
        // The same entry reuses its function; only the scroll changes.
        assertTrue(shift == cache.scrolling(entry, 0.0F, 0.05F));
        // The old reference sees the new scroll because the cache returns the same function
        // object: u = 0.30 - 0.25 + 0.50 + 0 = 0.55 and v = 0.20 - 0.10 + 0.30 + 0.05 = 0.45.
        shift.shift(0.30F, 0.20F, out);
        assertEquals(0.55F, out.u, 1e-6F);
        assertEquals(0.45F, out.v, 1e-6F);
    }

    /** A sprite exposing its raw origin, as the atlas accessor does in game. */
    private static final class RawSprite extends TextureAtlasSprite implements BeltSpriteRawUvAccess {
        /**
         * Each sprite is 0.1 by 0.1 with its origin at (u0, v0); the BeltSpriteRawUvAccess methods
         * report that origin.
         */
        RawSprite(float u0, float v0) {
            super(u0, u0 + 0.1F, v0, v0 + 0.1F);
        }

        @Override
        public float stellar$getRawU0() {
            return getU0();
        }

        @Override
        public float stellar$getRawV0() {
            return getV0();
        }
    }

    /** Records x, y, z, u, v and alpha per vertex. */
    private static final class Recorder implements VertexConsumer {
        final List<float[]> vertices = new ArrayList<>();

        /**
         * The setters write into the latest vertex, so they rely on addVertex having been called
         * first; on an empty list get(-1) throws.
         */
        private float[] current() {
            return vertices.get(vertices.size() - 1);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices.add(new float[] {x, y, z, 0, 0, 0});
            return this;
        }

        @Override
        public VertexConsumer setColor(float red, float green, float blue, float alpha) {
            current()[5] = alpha;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // The integer alpha is scaled to 0..1 so both setColor forms record comparable values,
            // with 255 giving 1.0.
            current()[5] = alpha / 255.0F;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current()[3] = u;
            current()[4] = v;
            return this;
        }

        /**
         * Overlay, light and normal are dropped, since no shadow assertion reads them.
         */
        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
