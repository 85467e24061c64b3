/*
 * Draws a mechanical arm's parts and held item from cached pose matrices instead of recomputing
 * the joint chain for every part. render returns false for subclasses or block entities without
 * the render data accessor, so the caller can fall back; in every other case it returns true. When
 * Flywheel visualization is supported, only the held item is drawn here. Otherwise a parts scope
 * is opened and six partial models go through renderPart, which first tries
 * PersistentKineticVboCache while that scope belongs to this arm. Poses come from the arm's
 * MechanicalArmRenderState, which rebuilds only when its inputs change.
 */
package org.quatelor.stellarcreateoptimization.client.mechanicalarm;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlock;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.theme.Color;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.quatelor.stellarcreateoptimization.client.mechanicalarm.MechanicalArmRenderState.Part;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

public final class MechanicalArmOptimizedRenderer {

    /**
     * Scratch stack reused for every part. renderPart overwrites its top pose and normal before
     * each use, so nothing carries over between parts.
     */
    private final PoseStack partPose = new PoseStack();

    public boolean render(ArmBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        if (blockEntity.getClass() != ArmBlockEntity.class || !(blockEntity instanceof MechanicalArmRenderDataAccess access)) {
            return false;
        }

        ItemStack heldItem = access.stellar$getHeldItem();
        boolean hasItem = !heldItem.isEmpty();
        boolean useFlywheel = VisualizationManager.supportsVisualization(blockEntity.getLevel());
        // With Flywheel drawing the arm body and no item in the claw, nothing is left to draw, yet
        // true still tells the caller the arm was handled.
        if (useFlywheel && !hasItem) {
            return true;
        }

        ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();
        BakedModel heldModel = hasItem ? itemRenderer.getModel(heldItem, blockEntity.getLevel(), null, 0) : null;
        // heldModel is non-null whenever hasItem is true, so isGui3d is reached only with a model.
        boolean blockItem = hasItem && heldItem.getItem() instanceof BlockItem && heldModel.isGui3d();
        BlockState blockState = blockEntity.getBlockState();
        boolean ceiling = blockState.getValue(ArmBlock.CEILING);
        // An arm with zero speed is not animated as dancing even when the dancing flag is set.
        boolean dancing = access.stellar$isDancing() && blockEntity.getSpeed() != 0;
        float baseAngle;
        float lowerArmAngle;
        float upperArmAngle;
        float headAngle;
        int color;
        if (dancing) {
            // hashCode() % 64 offsets the animation per arm and can be negative, giving an offset
            // from -63 to 63. For example, time 100 gives a base angle of 1000 % 360 = 280.
            float time = AnimationTickHolder.getRenderTime(blockEntity.getLevel()) + blockEntity.hashCode() % 64;
            baseAngle = time * 10 % 360;
            // (sin + 1) / 2 spans 0 to 1, so the lower arm swings between -45 and 15 degrees.
            lowerArmAngle = Mth.lerp((Mth.sin(time / 4) + 1) / 2, -45, 15);
            // Dividing by 4 limits the factor to 0 to 0.5, so the upper arm only reaches -45 to 25
            // degrees, not 95.
            upperArmAngle = Mth.lerp((Mth.sin(time / 8) + 1) / 4, -45, 95);
            headAngle = -lowerArmAngle;
            color = Color.rainbowColor(AnimationTickHolder.getTicks() * 100).getRGB();
        } else {
            baseAngle = access.stellar$getBaseAngle(partialTicks);
            // The -135 and -90 offsets are applied before the values reach renderState, so the
            // cached poses already hold the final joint angles.
            lowerArmAngle = access.stellar$getLowerArmAngle(partialTicks) - 135;
            upperArmAngle = access.stellar$getUpperArmAngle(partialTicks) - 90;
            headAngle = access.stellar$getHeadAngle(partialTicks);
            color = 0xffffff;
        }

        MechanicalArmRenderState renderState = access.stellar$getMechanicalArmRenderState();
        // When nothing changed since the last frame, update returns without rebuilding any matrix.
        renderState.update(baseAngle, lowerArmAngle, upperArmAngle, headAngle, ceiling, access.stellar$hasGoggles(), hasItem, blockItem);

        if (!useFlywheel) {
            // Dancing passes false here, so the scope records this arm as part owner without
            // raising the shared depth.
            boolean partScopeEntered = MechanicalArmExtendedVertexScope.enterParts(blockEntity, !dancing);
            // finally closes the scope even if rendering throws, so the static part owner does not
            // stay set for later arms.
            try {
                renderParts(blockEntity, access, renderState, poseStack, buffer, blockState, light, color);
            } finally {
                if (partScopeEntered) {
                    MechanicalArmExtendedVertexScope.exitParts();
                }
            }
        }
        if (hasItem) {
            poseStack.pushPose();
            // Only the pose matrix is multiplied by the item transform, not the normal matrix.
            // push and pop keep this off the caller's stack.
            poseStack.last().pose().mul(renderState.itemPose());
            itemRenderer.render(heldItem, ItemDisplayContext.FIXED, false, poseStack, buffer, light, overlay, heldModel);
            poseStack.popPose();
        }
        return true;
    }

    // A color of -1 leaves the part's own vertex colors untouched
    private void renderParts(ArmBlockEntity blockEntity, MechanicalArmRenderDataAccess access, MechanicalArmRenderState renderState, PoseStack poseStack,
        MultiBufferSource buffer, BlockState blockState, int light, int color) {
        // Goggles switch every part to the cutout layer, and all six parts share this one
        // consumer.
        VertexConsumer solidBuffer = buffer.getBuffer(access.stellar$hasGoggles() ? RenderType.cutout() : RenderType.solid());
        // Only the lower and upper body receive the tint; the base, claw and grips pass -1.
        renderPart(CachedBuffers.partial(AllPartialModels.ARM_BASE, blockState).light(light), blockEntity, renderState, Part.BASE, poseStack, solidBuffer, -1);
        renderPart(CachedBuffers.partial(AllPartialModels.ARM_LOWER_BODY, blockState).light(light), blockEntity, renderState, Part.LOWER_BODY, poseStack, solidBuffer, color);
        renderPart(CachedBuffers.partial(AllPartialModels.ARM_UPPER_BODY, blockState).light(light), blockEntity, renderState, Part.UPPER_BODY, poseStack, solidBuffer, color);
        renderPart(CachedBuffers.partial(access.stellar$hasGoggles() ? AllPartialModels.ARM_CLAW_BASE_GOGGLES : AllPartialModels.ARM_CLAW_BASE, blockState).light(light),
            blockEntity, renderState, Part.CLAW, poseStack, solidBuffer, -1);
        renderPart(CachedBuffers.partial(AllPartialModels.ARM_CLAW_GRIP_UPPER, blockState).light(light),
            blockEntity, renderState, Part.UPPER_GRIP, poseStack, solidBuffer, -1);
        renderPart(CachedBuffers.partial(AllPartialModels.ARM_CLAW_GRIP_LOWER, blockState).light(light),
            blockEntity, renderState, Part.LOWER_GRIP, poseStack, solidBuffer, -1);
    }

    private void renderPart(SuperByteBuffer part, ArmBlockEntity blockEntity, MechanicalArmRenderState renderState, Part pose, PoseStack poseStack,
        VertexConsumer buffer, int color) {
        // Cached matrices are copied into the scratch stack, so the caller's poseStack is handed
        // to the render call untouched.
        renderState.apply(partPose, pose);
        if (color != -1) {
            part.color(color);
        }
        part.transform(partPose);
        boolean persistentScope = MechanicalArmExtendedVertexScope.isPartActive(blockEntity);
        // The direct renderInto path runs when this arm doesn't own the parts scope, or when the
        // cache returns false.
        if (!persistentScope || !PersistentKineticVboCache.renderKineticMachine(blockEntity, part, poseStack, buffer)) {
            part.renderInto(poseStack, buffer);
        }
    }

}
