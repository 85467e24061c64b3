/*
 * Tests the per-entity shaft caches in ShaftRenderOptimization. CachedShaft provides the
 * ShaftRenderCacheAccess slots, and its constructor calls updateCachedState, which records whether
 * the state is a shaft along with its axis and render state. A remembered render type is kept in
 * the entity's slot, keyed by state identity and generation, and in a map shared by all shafts.
 * onResourceReload invalidates both the slots and the shared map. Non-shaft states are never
 * cached, and an entity without slots is classified from its current state.
 */
package org.quatelor.stellarcreateoptimization.client.shaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class ShaftRenderOptimizationTest {
    /**
     * Both shafts share this state instance, and the type slot compares states by identity.
     */
    private static final BlockState SHAFT_Z = shaft(Direction.Axis.Z);

    @Test
    void aRememberedRenderTypeIsSharedByShaftsUntilReload() {
        CachedShaft first = new CachedShaft(SHAFT_Z);
        CachedShaft second = new CachedShaft(SHAFT_Z);
        RenderType type = RenderType.cutoutMipped();

        // Fills the first entity's slot and the shared map.
        ShaftRenderOptimization.rememberRenderType(first, SHAFT_Z, type);
        assertSame(type, ShaftRenderOptimization.cachedRenderType(first, SHAFT_Z));
        // The second shaft never computed it: the shared map serves and fills its own slot.
        assertSame(type, ShaftRenderOptimization.cachedRenderType(second, SHAFT_Z));

        ShaftRenderOptimization.onResourceReload();
        // After the reload neither the slots nor the shared map serve the old type.
        assertNull(ShaftRenderOptimization.cachedRenderType(first, SHAFT_Z));
        assertNull(ShaftRenderOptimization.cachedRenderType(second, SHAFT_Z));
    }

    @Test
    void onlyShaftStatesAreCachedAndClassified() {
        BlockState cog = AllBlocks.COGWHEEL.getDefaultState();
        CachedShaft cogwheel = new CachedShaft(cog);
        // A cogwheel is not a shaft, so remembering a type for it stores nothing and the lookup
        // misses.
        ShaftRenderOptimization.rememberRenderType(cogwheel, cog, RenderType.solid());
        assertNull(ShaftRenderOptimization.cachedRenderType(cogwheel, cog));
        assertFalse(ShaftRenderOptimization.isShaft(cogwheel));
        // A non-shaft has no cached axis.
        assertNull(ShaftRenderOptimization.cachedAxis(cogwheel));

        // The cached axis and render state come from the state seen by updateCachedState.
        CachedShaft cached = new CachedShaft(SHAFT_Z);
        assertEquals(Direction.Axis.Z, ShaftRenderOptimization.cachedAxis(cached));
        // The render state is the same instance that KineticBlockEntityRenderer.shaft returns for
        // that axis.
        assertSame(KineticBlockEntityRenderer.shaft(Direction.Axis.Z), ShaftRenderOptimization.cachedRenderState(cached));

        // Without the cache slots, the current state decides, encased shafts included.
        KineticBlockEntity encased = new KineticBlockEntity(null, BlockPos.ZERO,
                AllBlocks.BRASS_ENCASED_SHAFT.getDefaultState().setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.X));
        assertTrue(ShaftRenderOptimization.isShaft(encased));
        assertEquals(Direction.Axis.X, ShaftRenderOptimization.cachedAxis(encased));
        assertSame(KineticBlockEntityRenderer.shaft(Direction.Axis.X), ShaftRenderOptimization.cachedRenderState(encased));
    }

    private static BlockState shaft(Direction.Axis axis) {
        return AllBlocks.SHAFT.getDefaultState().setValue(RotatedPillarKineticBlock.AXIS, axis);
    }

    /**
     * The per-entity slots the client mixin adds to every kinetic block entity: one render type
     * per rendered state and generation.
     */
    private static final class CachedShaft extends KineticBlockEntity implements ShaftRenderCacheAccess {
        /**
         * These four fields hold what updateCachedState passes to stellar$setShaftRenderCache.
         */
        private BlockState source;
        private boolean shaft;
        private Direction.Axis axis;
        private BlockState renderState;
        /**
         * A single render-type slot, valid only for the state and generation it was stored with.
         */
        private BlockState typeState;
        private RenderType type;
        private long typeGeneration;

        CachedShaft(BlockState state) {
            super(null, BlockPos.ZERO, state);
            // Runs the same classification a real entity would get, so the slots are filled before
            // the test reads them.
            ShaftRenderOptimization.updateCachedState(this, state);
        }

        @Override public BlockState stellar$getShaftCacheState() { return source; }
        @Override public boolean stellar$isCachedShaft() { return shaft; }
        @Override public Direction.Axis stellar$getCachedShaftAxis() { return axis; }
        @Override public BlockState stellar$getCachedShaftRenderState() { return renderState; }

        @Override
        public void stellar$setShaftRenderCache(BlockState state, boolean shaft, Direction.Axis axis, BlockState renderState) {
            this.source = state;
            this.shaft = shaft;
            this.axis = axis;
            this.renderState = renderState;
        }

        @Override
        public RenderType stellar$getCachedShaftRenderType(BlockState renderedState, long generation) {
            // A different state instance or an older generation is a miss and returns null.
            return typeState == renderedState && typeGeneration == generation ? type : null;
        }

        @Override
        public void stellar$setCachedShaftRenderType(BlockState renderedState, RenderType renderType, long generation) {
            typeState = renderedState;
            type = renderType;
            typeGeneration = generation;
        }

        /**
         * The rotated-model slots store nothing and always return null, so these tests never cache
         * a model.
         */
        @Override public SuperByteBuffer stellar$getCachedShaftRotatedModel(BlockState renderedState, long generation) { return null; }
        @Override public void stellar$setCachedShaftRotatedModel(BlockState renderedState, SuperByteBuffer model, long generation) { }
    }
}
