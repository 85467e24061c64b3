// Stand-in for Catnip's CachedBuffers (net.createmod.catnip.render): called members only; no models, so no buffers.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.level.block.state.BlockState;

public final class CachedBuffers {
    private CachedBuffers() {
    }

    public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return null;
    }

    // In Catnip, the pose that turns an upward model toward the given direction; here an unrotated pose.
    public static java.util.function.Supplier<com.mojang.blaze3d.vertex.PoseStack> rotateToFaceVertical(
            net.minecraft.core.Direction facing) {
        return com.mojang.blaze3d.vertex.PoseStack::new;
    }

    public static SuperByteBuffer partialDirectional(PartialModel partial, BlockState referenceState,
            net.minecraft.core.Direction dir, java.util.function.Supplier<com.mojang.blaze3d.vertex.PoseStack> modelTransform) {
        return null;
    }
}
