package org.quatelor.stellarcreateoptimization.client.chute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;

import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import java.lang.reflect.Method;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ChuteItemVisualTest {
    @Test
    void slotKeyMatchesOnlyTheExactItemFlagAndGeneration() {
        Item item = new Item();
        ChuteItemVisualSlotKey<Item> key = new ChuteItemVisualSlotKey<>();
        assertTrue(key.matches(null, false, -1));

        key.set(item, true, 3);
        assertTrue(key.matches(item, true, 3));
        assertFalse(key.matches(new Item(), true, 3));
        assertFalse(key.matches(item, false, 3));
        assertFalse(key.matches(item, true, 4));

        key.clear();
        assertFalse(key.matches(item, true, 3));
        assertTrue(key.matches(null, false, -1));
    }

    @Test
    void detailDistanceIsMeasuredFromTheWorldPositionNotTheRenderOrigin() throws Exception {
        // Flywheel has moved its render origin next to a chute far from (0, 0, 0).
        ChuteItemVisual visual = new ChuteItemVisual(context(new Vec3i(4096, 64, 4096)),
                new AccessChute(new BlockPos(4100, 64, 4100)), 0.0F);

        assertTrue(detailed(visual, new Vec3(4104.5, 64.5, 4100.5)));
        // Twelve blocks is still near; just past it the far model takes over.
        assertTrue(detailed(visual, new Vec3(4100.5, 64.5, 4112.5)));
        assertFalse(detailed(visual, new Vec3(4100.5, 64.5, 4112.6)));
        assertFalse(detailed(visual, new Vec3(4.5, 0.5, 4.5)));
    }

    private static boolean detailed(ChuteItemVisual visual, Vec3 cameraPosition) throws Exception {
        Method method = ChuteItemVisual.class.getDeclaredMethod("shouldRenderDetailedModel", Camera.class);
        method.setAccessible(true);
        return (boolean) method.invoke(visual, new PlacedCamera(cameraPosition));
    }

    private static VisualizationContext context(Vec3i renderOrigin) {
        return new VisualizationContext() {
            @Override
            public InstancerProvider instancerProvider() {
                return null;
            }

            @Override
            public Vec3i renderOrigin() {
                return renderOrigin;
            }
        };
    }

    private static final class PlacedCamera extends Camera {
        private PlacedCamera(Vec3 position) {
            setPosition(position);
        }
    }

    // A subclass, so the visual keeps its hands off the item and only its distance rule runs.
    private static final class AccessChute extends ChuteBlockEntity implements ChuteRenderOptimizationAccess {
        private AccessChute(BlockPos pos) {
            super(new BlockEntityType<>(), pos, new Block().defaultBlockState());
        }

        @Override
        public LerpedFloat stellar$getItemPosition() {
            return LerpedFloat.linear();
        }

        @Override
        public float stellar$getBottomPullDistance() {
            return 0.0F;
        }

        @Override
        public boolean stellar$isItemRenderHandled() {
            return false;
        }

        @Override
        public void stellar$setItemRenderHandled(boolean handled) {
        }

        @Override
        public void stellar$attachItemRenderSection(ChuteSodiumRenderCache.SectionState section) {
        }
    }
}
