// Stand-in for Create's BeltRenderer (com.simibubi.create.content.kinetics.belt): the members the belt render mixin names, with the call sites it wraps; draws nothing.
package com.simibubi.create.content.kinetics.belt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.simibubi.create.foundation.render.ShadowRenderHelper;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

public class BeltRenderer extends SafeBlockEntityRenderer<BeltBlockEntity> {
    private static final SpriteShiftEntry BELT_SHIFT = new SpriteShiftEntry(null, null);

    @Override
    protected void renderSafe(BeltBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
            int light, int overlay) {
        if (!VisualizationManager.supportsVisualization(be.getLevel())) {
            VertexConsumer vb = buffer.getBuffer(RenderType.solid());
            SuperByteBuffer beltBuffer = CachedBuffers.partial(getBeltPartial(false, false, false, false), be.getBlockState());
            if (beltBuffer != null) {
                beltBuffer.renderInto(ms, vb);
            }
            SuperByteBuffer pulley = CachedBuffers.partial(AllPartialModels.BELT_PULLEY, be.getBlockState());
            if (pulley != null) {
                KineticBlockEntityRenderer.standardKineticRotationTransform(pulley, be, light).renderInto(ms, vb);
            }
        }
        renderItems(be, partialTicks, ms, buffer, light, overlay);
    }

    /**
     * Empty here, so no transported items are drawn; Create's version draws each item on the belt.
     */
    protected void renderItems(BeltBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
            int light, int overlay) {
    }

    private void renderItem(BeltBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
            int light, int overlay, Direction beltFacing, Vec3i directionVec, BeltSlope slope, int verticality,
            boolean slopeAlongX, boolean onContraption, TransportedItemStack transported, Vec3 beltStartOffset) {
        if (shouldCullItem(beltStartOffset, be.getLevel())) {
            return;
        }
        int stackLight = onContraption ? light : LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos());
        ShadowRenderHelper.renderShadow(ms, buffer, .75f, .2f);
        ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();
        BakedModel bakedModel = itemRenderer.getModel(transported.stack, be.getLevel(), null, 0);
        int count = Mth.log2(transported.stack.getCount()) / 2;
        for (int i = 0; i <= count; i++) {
            itemRenderer.render(transported.stack, ItemDisplayContext.FIXED, false, ms, buffer, stackLight, overlay,
                    bakedModel);
        }
    }

    /**
     * Ignores all four flags and always gives the pulley model; Create picks a start, middle, end
     * or diagonal belt model from them.
     */
    public static PartialModel getBeltPartial(boolean diagonal, boolean start, boolean end, boolean bottom) {
        return AllPartialModels.BELT_PULLEY;
    }

    /**
     * Gives one fixed entry whatever the colour and flags; Create chooses a dyed or plain belt
     * texture shift from them.
     */
    public static SpriteShiftEntry getSpriteShiftEntry(DyeColor color, boolean diagonal, boolean bottom) {
        return BELT_SHIFT;
    }
}
