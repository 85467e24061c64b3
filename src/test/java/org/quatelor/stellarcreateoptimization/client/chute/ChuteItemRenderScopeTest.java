package org.quatelor.stellarcreateoptimization.client.chute;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.RenderTypeGroup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChuteItemRenderScopeTest {
    private final ItemStack stack = new ItemStack(new Item());
    private final BakedModel model = simpleModel();
    private final ChuteBlockEntity chute = chute(stack);

    @BeforeEach
    void shaderPackMainPassFrame() throws Exception {
        // The frame state that SodiumWorldRendererMixin opens under a shader pack without a
        // Flywheel backend, outside the shadow pass.
        setFrame(true);
    }

    @AfterEach
    void reset() throws Exception {
        setFrame(false);
        ChuteItemRenderScope.clear();
    }

    @Test
    void theChuteItemRenderIsCapturedWithItsOwnStackAndModel() {
        ChuteItemRenderScope.beginChute(chute);
        ChuteItemRenderScope.beginItem(stack, ItemDisplayContext.FIXED, false, model);
        assertTrue(ChuteItemRenderScope.canCapture(model, stack));
        assertFalse(ChuteItemRenderScope.canCapture(simpleModel(), stack));
        assertFalse(ChuteItemRenderScope.canCapture(model, new ItemStack(stack.getItem())));

        // A nested item render (e.g. a model drawing another item) is never captured.
        ChuteItemRenderScope.beginItem(stack, ItemDisplayContext.FIXED, false, model);
        assertFalse(ChuteItemRenderScope.canCaptureBuffer());
        ChuteItemRenderScope.endItem();
        assertTrue(ChuteItemRenderScope.canCaptureBuffer());
        ChuteItemRenderScope.endItem();
        assertFalse(ChuteItemRenderScope.canCaptureBuffer());
        ChuteItemRenderScope.endRoot();
        assertFalse(ChuteItemRenderScope.hasRoot());
    }

    @Test
    void itemRendersThatDoNotFitTheChuteAreLeftAlone() throws Exception {
        assertFalse(captures(chute, stack, ItemDisplayContext.GUI, false, model));
        assertFalse(captures(chute, stack, ItemDisplayContext.FIXED, true, model));
        assertFalse(captures(chute, new ItemStack(stack.getItem()), ItemDisplayContext.FIXED, false, model));
        assertFalse(captures(chute, stack, ItemDisplayContext.FIXED, false, (state, side, random) -> List.of()));
        assertFalse(captures(new ChuteBlockEntity(new BlockEntityType<>(), BlockPos.ZERO, new Block().defaultBlockState()) {
        }, stack, ItemDisplayContext.FIXED, false, model));
        assertFalse(captures(chute(ItemStack.EMPTY), ItemStack.EMPTY, ItemDisplayContext.FIXED, false, model));

        setFrame(false);
        assertFalse(captures(chute, stack, ItemDisplayContext.FIXED, false, model));
    }

    @Test
    void onlyTheOutermostRootCountsAndDepotItemsNeedADepotRoot() {
        ChuteItemRenderScope.beginChute(chute);
        ChuteItemRenderScope.beginChute(chute);
        ChuteItemRenderScope.beginItem(stack, ItemDisplayContext.FIXED, false, model);
        assertFalse(ChuteItemRenderScope.canCaptureBuffer());
        ChuteItemRenderScope.endItem();
        ChuteItemRenderScope.endRoot();
        assertTrue(ChuteItemRenderScope.hasRoot());
        // A chute root never takes a depot item.
        assertFalse(ChuteItemRenderScope.beginDepotItem(stack, model));
        ChuteItemRenderScope.endRoot();

        // Without a shader pack the depot root declines but still counts its depth.
        DepotBlockEntity depot = new DepotBlockEntity(new BlockEntityType<>(), BlockPos.ZERO, new Block().defaultBlockState());
        ChuteItemRenderScope.beginDepot(depot, true);
        assertTrue(ChuteItemRenderScope.hasRoot());
        assertFalse(ChuteItemRenderScope.isDepot());
        assertFalse(ChuteItemRenderScope.beginDepotItem(stack, model));
        ChuteItemRenderScope.endRoot();
        assertFalse(ChuteItemRenderScope.hasRoot());
    }

    private static boolean captures(ChuteBlockEntity chute, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            BakedModel model) {
        try {
            ChuteItemRenderScope.beginChute(chute);
            ChuteItemRenderScope.beginItem(stack, context, leftHand, model);
            return ChuteItemRenderScope.canCaptureBuffer();
        } finally {
            ChuteItemRenderScope.endItem();
            ChuteItemRenderScope.endRoot();
        }
    }

    private static ChuteBlockEntity chute(ItemStack stack) {
        ChuteBlockEntity chute = new ChuteBlockEntity(new BlockEntityType<>(), BlockPos.ZERO, new Block().defaultBlockState());
        chute.setItem(stack);
        return chute;
    }

    private static BakedModel simpleModel() {
        return new SimpleBakedModel(List.of(), Map.of(), true, false, false, null, null, ItemOverrides.EMPTY,
                RenderTypeGroup.EMPTY);
    }

    private static void setFrame(boolean shaderPackMainPass) throws Exception {
        for (String name : new String[] {"frameStateReady", "frameShaderFallbackActive"}) {
            Field field = ChuteShaderFallbackRenderer.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, shaderPackMainPass);
        }
    }
}
